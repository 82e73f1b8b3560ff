package com.galrodor.resortnavigator.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * The collapsing-toolbar header of a screen ("header-info/<dbContext>"): a YouTube video or an
 * image slider, optionally hiding the title. The main-menu header is cached in preferences as
 * JSON together with the community it belongs to.
 */
public class HeaderInfo implements Parcelable {

    /**
     * The community this header was loaded for; set by the app before caching.
     */
    private String communityKey;
    /**
     * Whether the toolbar title is hidden over the header.
     */
    private boolean hideTitle;
    /**
     * A youtu.be link; a video takes precedence over images.
     */
    private String videoURL;
    /**
     * "audioon" only cues the video; anything else autoplays it muted.
     */
    private String videoPlaybackMode;
    /**
     * The slider images.
     */
    private List<HeaderImage> images;
    /**
     * Seconds per slide; 0 or less uses the default.
     */
    private int delaySeconds;

    public HeaderInfo() { }

    public static final Creator<HeaderInfo> CREATOR = new Creator<HeaderInfo>() {
        @Override
        public HeaderInfo createFromParcel(Parcel in) {
            // Same order as writeToParcel.
            HeaderInfo headerInfo = new HeaderInfo();
            headerInfo.communityKey = in.readString();
            headerInfo.hideTitle = in.readByte() != 0;
            headerInfo.videoURL = in.readString();
            headerInfo.videoPlaybackMode = in.readString();
            // Images travel as a count (-1 for none) and each image's fields.
            int count = in.readInt();
            if (count >= 0) {
                headerInfo.images = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    HeaderImage image = new HeaderImage();
                    image.setCaption(in.readString());
                    image.setImageURL(in.readString());
                    image.setAction(in.readString());
                    image.setActionKey(in.readString());
                    image.setAnalyticsTitle(in.readString());
                    image.setActionParams(in.createTypedArrayList(DetailButton.DetailActionParams.CREATOR));
                    headerInfo.images.add(image);
                }
            }
            headerInfo.delaySeconds = in.readInt();
            return headerInfo;
        }

        @Override
        public HeaderInfo[] newArray(int size) {
            return new HeaderInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(communityKey);
        dest.writeByte((byte) (hideTitle ? 1 : 0));
        dest.writeString(videoURL);
        dest.writeString(videoPlaybackMode);
        if (images == null) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(images.size());
            for (HeaderImage image : images) {
                dest.writeString(image.getCaption());
                dest.writeString(image.getImageURL());
                dest.writeString(image.getAction());
                dest.writeString(image.getActionKey());
                dest.writeString(image.getAnalyticsTitle());
                dest.writeTypedList(image.getActionParams());
            }
        }
        dest.writeInt(delaySeconds);
    }

    public String getCommunityKey() {
        return communityKey;
    }

    public void setCommunityKey(String communityKey) {
        this.communityKey = communityKey;
    }

    public boolean isHideTitle() {
        return hideTitle;
    }

    public void setHideTitle(boolean hideTitle) {
        this.hideTitle = hideTitle;
    }

    public String getVideoURL() {
        return videoURL;
    }

    public void setVideoURL(String videoURL) {
        this.videoURL = videoURL;
    }

    public String getVideoPlaybackMode() {
        return videoPlaybackMode;
    }

    public void setVideoPlaybackMode(String videoPlaybackMode) {
        this.videoPlaybackMode = videoPlaybackMode;
    }

    public List<HeaderImage> getImages() {
        return images;
    }

    public void setImages(List<HeaderImage> images) {
        this.images = images;
    }

    public int getDelaySeconds() {
        return delaySeconds;
    }

    public void setDelaySeconds(int delaySeconds) {
        this.delaySeconds = delaySeconds;
    }
}
