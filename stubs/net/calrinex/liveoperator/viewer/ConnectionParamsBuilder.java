package net.calrinex.liveoperator.viewer;

import android.content.Context;
import android.os.Bundle;
import android.widget.ImageView;

/**
 * Stand-in for the remote-desktop viewer's connection settings builder (the viewer itself is not
 * available): it collects the settings of one session into the Bundle that LvcCanvasActivity reads
 * from its CONNECTION extra.
 */
public class ConnectionParamsBuilder {
    static final String NICKNAME = "Nickname";
    static final String SOCKS_ADDRESS = "SocksAddress";
    static final String SOCKS_PORT = "SocksPort";
    static final String CONNECTION_TYPE = "ConnectionType";
    static final String REMOTE_RESTART_ENABLED = "RemoteRestartEnabled";

    private final Bundle params = new Bundle();

    public ConnectionParamsBuilder(Context context) {
    }

    public void setNickname(String nickname) {
        params.putString(NICKNAME, nickname);
    }

    public void setUserName(String userName) {
        params.putString("UserName", userName);
    }

    public void setId(long id) {
        params.putLong("Id", id);
    }

    public void setPassword(String password) {
        params.putString("Password", password);
    }

    public void setFollowMouse(boolean followMouse) {
        params.putBoolean("FollowMouse", followMouse);
    }

    public void setUseLocalCursor(boolean useLocalCursor) {
        params.putBoolean("UseLocalCursor", useLocalCursor);
    }

    public void setColorModel(int colorModel) {
        params.putInt("ColorModel", colorModel);
    }

    public void setKeepPassword(boolean keepPassword) {
        params.putBoolean("KeepPassword", keepPassword);
    }

    public void setFollowPan(boolean followPan) {
        params.putBoolean("FollowPan", followPan);
    }

    public void setFullScreen(boolean fullScreen) {
        params.putBoolean("FullScreen", fullScreen);
    }

    public void setScaleMode(ImageView.ScaleType scaleMode) {
        params.putString("ScaleMode", scaleMode.name());
    }

    public void setInputMode(String inputMode) {
        params.putString("InputMode", inputMode);
    }

    public void setConnectionType(int connectionType) {
        params.putInt(CONNECTION_TYPE, connectionType);
    }

    public void setSocksAddress(String socksAddress) {
        params.putString(SOCKS_ADDRESS, socksAddress);
    }

    public void setSocksPort(int socksPort) {
        params.putInt(SOCKS_PORT, socksPort);
    }

    public void setSocksLogin(String socksLogin) {
        params.putString("SocksLogin", socksLogin);
    }

    public void setSocksPassword(String socksPassword) {
        params.putString("SocksPassword", socksPassword);
    }

    public void setSocksType(int socksType) {
        params.putInt("SocksType", socksType);
    }

    public void setSocksApplicationData(String socksApplicationData) {
        params.putString("SocksApplicationData", socksApplicationData);
    }

    public void setChatPauseEnabled(boolean chatPauseEnabled) {
        params.putBoolean("ChatPauseEnabled", chatPauseEnabled);
    }

    public void setRemoteRestartEnabled(boolean remoteRestartEnabled) {
        params.putBoolean(REMOTE_RESTART_ENABLED, remoteRestartEnabled);
    }

    public void setHostControlEnabled(boolean hostControlEnabled) {
        params.putBoolean("HostControlEnabled", hostControlEnabled);
    }

    public void setUserControlEnabled(boolean userControlEnabled) {
        params.putBoolean("UserControlEnabled", userControlEnabled);
    }

    public void setMouseEnabled(boolean mouseEnabled) {
        params.putBoolean("MouseEnabled", mouseEnabled);
    }

    public void setKeyboardEnabled(boolean keyboardEnabled) {
        params.putBoolean("KeyboardEnabled", keyboardEnabled);
    }

    /** A copy of the settings, so later setter calls do not change a session already started. */
    public Bundle build() {
        return new Bundle(params);
    }
}
