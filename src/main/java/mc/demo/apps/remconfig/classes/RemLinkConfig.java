/*
 * Holds six link settings as strings (ip, port, username, password, default and apn) and lets
 * Android pass them between components inside a Parcel.
 */
package mc.demo.apps.remconfig.classes;

import android.os.Parcel;
import android.os.Parcelable;

public class RemLinkConfig implements Parcelable {

    private String _ip;
    private String _port;
    private String _username;
    private String _password;
    private String _default;
    private String _apn;

    public RemLinkConfig() {
    }

    /**
     * Reads the six strings in exactly the order writeToParcel writes them; changing the order on
     * one side only would swap fields, for example putting the port text into the ip field.
     */
    public RemLinkConfig(Parcel parcel) {
        _ip = parcel.readString();
        _port = parcel.readString();
        _username = parcel.readString();
        _password = parcel.readString();
        _default = parcel.readString();
        _apn = parcel.readString();
    }

    /**
     * Zero means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every field is written as a string, so the port stays text and a null field comes back as
     * null.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(_ip);
        parcel.writeString(_port);
        parcel.writeString(_username);
        parcel.writeString(_password);
        parcel.writeString(_default);
        parcel.writeString(_apn);
    }
    /**
     * Android uses this to recreate instances and typed arrays from a Parcel; createFromParcel
     * delegates to the Parcel constructor.
     */
    public static final Creator<RemLinkConfig> CREATOR
            = new Creator<RemLinkConfig>() {
        public RemLinkConfig createFromParcel(Parcel in) {
            return new RemLinkConfig(in);
        }

        public RemLinkConfig[] newArray(int size) {
            return new RemLinkConfig[size];
        }
    };

    public String getIp() {
        return _ip;
    }

    public void setIp(String _ip) {
        this._ip = _ip;
    }

    public String getPort() {
        return _port;
    }

    public void setPort(String _port) {
        this._port = _port;
    }

    public String getUsername() {
        return _username;
    }

    public void setUsername(String _username) {
        this._username = _username;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String _password) {
        this._password = _password;
    }

    public String getDefault() {
        return _default;
    }

    public void setDefault(String _default) {
        this._default = _default;
    }

    public String getApn() {
        return _apn;
    }

    public void setApn(String _apn) {
        this._apn = _apn;
    }
}
