/*
 * Builds the SetEndUserDeviceDetails request describing the device: an id, the manufacturer, model
 * and OS release read from Build when the object is created, and a screen summary string.
 * CreateFromContext returns a filled-in instance by creating the model, setting the id from
 * DeviceUuidFactory and deriving the screen settings from the Context's configuration and display
 * metrics. The inherited user id and client version are printed by toString alongside these
 * fields.
 */
package net.eldavan.webservice.request;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.google.gson.annotations.SerializedName;
import com.daldeza.samy.util.DeviceUuidFactory;

@SuppressWarnings("serial")
public class SetEndUserDeviceRequestModel extends BaseRequestModel {

    @Override
    public String getAPIEndPoint() {
        return "SetEndUserDeviceDetails";
    }

    /**
     * Needs a Context that can reach its resources and the window service; the device id is
     * whatever DeviceUuidFactory.getDeviceUuid returns for that Context.
     */
    public static SetEndUserDeviceRequestModel CreateFromContext(Context ctx) {

        final SetEndUserDeviceRequestModel request = new SetEndUserDeviceRequestModel();

        final DeviceUuidFactory uuid = new DeviceUuidFactory(ctx);

        request.setDeviceId(uuid.getDeviceUuid());
        request.setScreenSettings(ContextToScreenSettings(ctx));

        return request;

    }

    /**
     * Joins a size label and a density label with a comma; for example a normal-size screen at
     * medium density gives "normal, mdpi".
     */
    private static String ContextToScreenSettings(Context ctx) {

        String result = "";
        // Masking screenLayout keeps only the size bits and drops the other layout flags packed
        // into the same int.
        final int screenSize = ctx.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                result += "large";
                break;

            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                result += "normal";
                break;

            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                result += "small";
                break;

            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                result += "xlarge";
                break;
            // Any size not listed above, including the undefined size, yields "undefined".
            default:
                result += "undefined";
                break;
        }

        // Density is read from the metrics of the window service's default display rather than
        // from the configuration.
        final WindowManager wm = (WindowManager) ctx
                .getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                result += ", ldpi";
                break;
            case DisplayMetrics.DENSITY_HIGH:
                result += ", hdpi";
                break;
            case DisplayMetrics.DENSITY_MEDIUM:
                result += ", mdpi";
                break;
            // Extra-high, extra-extra-high and TV densities all share the xhdpi label.
            case DisplayMetrics.DENSITY_XHIGH:
            case DisplayMetrics.DENSITY_XXHIGH:
            case DisplayMetrics.DENSITY_TV:
                result += ", xhdpi";
                break;

            // Any other density value, for example an xxxhdpi screen, is reported as mdpi.
            default:
                result += ", mdpi";
        }

        return result;
    }

    // API element names
    @SerializedName("DeviceId2")
    private String deviceId;
    /**
     * These defaults are read from Build for each new instance, since field initializers run
     * during construction, and the setters can overwrite them; note the id above goes out under
     * the key DeviceId2.
     */
    @SerializedName("DeviceName")
    private String deviceName = Build.MANUFACTURER;
    @SerializedName("DeviceModel")
    private String deviceModel = Build.MODEL;
    @SerializedName("DeviceOS")
    private String deviceOS = Build.VERSION.RELEASE;
    @SerializedName("ScreenSettings")
    private String screenSettings;

    public SetEndUserDeviceRequestModel() {

        // Default constructor

    }

    public String getDeviceId() {
        return this.deviceId;
    }

    public void setDeviceId(final String deviceId) {
        this.deviceId = deviceId;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setDeviceName(final String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceModel() {
        return this.deviceModel;
    }

    public void setDeviceModel(final String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getDeviceOS() {
        return this.deviceOS;
    }

    public void setDeviceOS(final String deviceOS) {
        this.deviceOS = deviceOS;
    }

    public String getScreenSettings() {
        return this.screenSettings;
    }

    public void setScreenSettings(final String screenSettings) {
        this.screenSettings = screenSettings;
    }

    /**
     * Prints the inherited userId and clientVersion before the device fields, under the label
     * SetEndUserDeviceDetailsRequestModel rather than the class name.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("SetEndUserDeviceDetailsRequestModel [userId=")
                .append(this.userId).append(", clientVersion=")
                .append(this.clientVersion).append(", deviceId=")
                .append(this.deviceId).append(", deviceName=")
                .append(this.deviceName).append(", deviceModel=")
                .append(this.deviceModel).append(", deviceOS=")
                .append(this.deviceOS).append(", screenSettings=")
                .append(this.screenSettings).append("]");
        return builder.toString();
    }
}
