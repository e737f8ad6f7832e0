// Stand-in for the cloud SDK's dataset record (a named part of the local cloud store).
package com.galdador.aop.util.igware;

public class Dataset {

    private final String name;

    public Dataset(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
