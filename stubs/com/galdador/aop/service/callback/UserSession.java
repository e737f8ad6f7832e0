// Stand-in for the SDK's user-session event record: who is signed in after the change.
package com.galdador.aop.service.callback;

public class UserSession {

    public final long userId;
    public final String userName;

    public UserSession(long userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }
}
