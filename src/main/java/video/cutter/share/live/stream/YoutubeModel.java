/*
 * Gson data holder mapping the JSON key "api" to one string, with a getter and setter.
 */
package video.cutter.share.live.stream;

import com.google.gson.annotations.SerializedName;

public class YoutubeModel {

    @SerializedName("api")
    private String api;

    @SerializedName("api")
    public String getApi() {
        return api;
    }

    @SerializedName("api")
    public void setApi(String api) {
        this.api = api;
    }




}
