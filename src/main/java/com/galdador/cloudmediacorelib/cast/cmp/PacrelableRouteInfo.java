/*
 * Copies the fields of a MediaRouter route that the picker list needs into a Parcelable snapshot,
 * so route data can cross Parcel boundaries without the live RouteInfo. The public constructor
 * reads the route and writeToParcel flattens the fields. CREATOR rebuilds an instance through the
 * private constructor and readFromParcel, which must read the same fields in the same order. Two
 * instances are equal when their route ids match.
 */
package com.galdador.cloudmediacorelib.cast.cmp;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v7.media.MediaRouter;

public class PacrelableRouteInfo implements Parcelable {

    private String mRouteId, mDescription, mProviderPackageName, mName;
    private int mRouteType;
    private boolean mIsEnabled, mIsConnecting, mIsDefault, mIsSelected;
    
    /**
     * Empty string stored when the route has no description or provider, so these two fields are
     * never null after the public constructor.
     */
    private final String ROUTEINFO_INVALID_STRING_FIELD = "";
    
    private PacrelableRouteInfo(Parcel source) {
        readFromParcel(source);
    }
    
    public PacrelableRouteInfo(MediaRouter.RouteInfo routeInfo) {
        mRouteId = routeInfo.getId();
        mDescription = routeInfo.getDescription() == null ? ROUTEINFO_INVALID_STRING_FIELD : routeInfo.getDescription();
        MediaRouter.ProviderInfo providerInfo = routeInfo.getProvider();
        mProviderPackageName = providerInfo == null ? ROUTEINFO_INVALID_STRING_FIELD : providerInfo.getPackageName();
        mName = routeInfo.getName();
        mIsEnabled = routeInfo.isEnabled();
        mIsConnecting = routeInfo.isConnecting();
        mIsDefault = routeInfo.isDefault();
        mIsSelected = routeInfo.isSelected();
        // The route type is computed by PlayToRouteManager.getRouteType, not read directly from
        // the RouteInfo.
        mRouteType = PlayToRouteManager.getRouteType(routeInfo);
    }
    
    public static final Parcelable.Creator<PacrelableRouteInfo> CREATOR = new Parcelable.Creator<PacrelableRouteInfo>() {
        @Override
        public PacrelableRouteInfo createFromParcel(Parcel source){
            return new PacrelableRouteInfo(source);
        }
        
        @Override
        public PacrelableRouteInfo[] newArray(int size) {
            return new PacrelableRouteInfo[size];
        }
    };
    
    /**
     * No file descriptors are written, so the content flags are 0.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order is four strings (id, description, provider package, name), then the route type int,
     * then one boolean array of enabled, connecting, default and selected; readFromParcel depends
     * on this exact order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mRouteId);
        dest.writeString(mDescription);
        dest.writeString(mProviderPackageName);
        dest.writeString(mName);
        dest.writeInt(mRouteType);
        
        final boolean[] flagFields = {mIsEnabled, mIsConnecting, mIsDefault, mIsSelected};
        dest.writeBooleanArray(flagFields);
    }
    
    public void readFromParcel(Parcel source) {
        mRouteId = source.readString();
        mDescription = source.readString();
        mProviderPackageName = source.readString();
        mName = source.readString();
        mRouteType = source.readInt();
        
        // The array must have length 4 to match the written array, because Parcel.readBooleanArray
        // throws when the lengths differ.
        final boolean[] flagFields = new boolean[4];
        source.readBooleanArray(flagFields);
        
        mIsEnabled = flagFields[0];
        mIsConnecting = flagFields[1];
        mIsDefault = flagFields[2];
        mIsSelected = flagFields[3];
    }
    
    public boolean isDefault() {
        return mIsDefault;
    }
    
    public boolean isEnabled() {
        return mIsEnabled;
    }
    
    public String getName() {
        return mName;
    }
    
    public int getRouteType() {
        return mRouteType;
    }
    
    public String getId() {
        return mRouteId;
    }
    
    public boolean isSelected() {
        return mIsSelected;
    }
        
    public boolean isConnecting() {
        return mIsConnecting;
    }
    
    public String getDescription() {
        return mDescription;
    }
    
    /**
     * The setters change only this snapshot, not the MediaRouter route it was copied from.
     */
    public void setSelected(boolean selected) {
        mIsSelected = selected;
    }
    
    public void setEnabled(boolean enabled) {
        mIsEnabled = enabled;
    }

    public void setConnecting(boolean connecting) {
        mIsConnecting = connecting;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("\nRouteId:").append(mRouteId);
        builder.append("\nDescription:").append(mDescription);
        builder.append("\nProviderPackageName:").append(mProviderPackageName);
        builder.append("\nName:").append(mName);
        builder.append("\nRouteType:").append(mRouteType);
        builder.append("\nIsEnabled:").append(mIsEnabled);
        builder.append("\nIsConnecting:").append(mIsConnecting);
        builder.append("\nIsDefault:").append(mIsDefault);
        builder.append("\nIsSelected;").append(mIsSelected);
        return builder.toString();
    }
    
    /**
     * Equality uses only the route id, so two snapshots of one route with different flags compare
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof PacrelableRouteInfo)) {
            return false;
        }
        
        return mRouteId.equals(((PacrelableRouteInfo)o).getId());
    }
}
