/*
 * Holds one advertisement's image and link URLs, both passed through StringUtils.fixURL when set,
 * and derives an orientation-specific image URL.
 */
package com.rennetec.chocofinder.server;

import android.content.res.Configuration;

import com.jalvetix.bespoke.base.StringUtils;

public class Advertisement {
    /**
     * Inserted into the image URL on landscape screens to select the landscape variant of the same
     * ad.
     */
    public static final String LANDSCAPE_ADS_URL_SUFFIX = "_L";
    
    private String mImageUrl;
    private String mLinkUrl;

    public String getLinkUrl() {
        return mLinkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        mLinkUrl = StringUtils.fixURL(linkUrl);
    }

    public void setImageUrl(String url) {
        mImageUrl = StringUtils.fixURL(url);
    }
    
    public String getImageUrl(int orientation) {
        String url;
        switch(orientation) {
        case Configuration.ORIENTATION_PORTRAIT:
        case Configuration.ORIENTATION_SQUARE:
            url = mImageUrl;
            break;
            
        case Configuration.ORIENTATION_LANDSCAPE:
            // if the image URL contains a `.`, insert LANDSCAPE_ADS_URL_SUFFIX ahead of the last `.`;
            // if the image URL contains no `.`, simply append LANDSCAPE_ADS_URL_SUFFIX to the end
            int dotIdx = mImageUrl.lastIndexOf(".");
            // For example "ads/banner.png" becomes "ads/banner_L.png", and "ads/banner" becomes
            // "ads/banner_L".
            if (dotIdx >= 0) {
                url = mImageUrl.substring(0, dotIdx) + LANDSCAPE_ADS_URL_SUFFIX + mImageUrl.substring(dotIdx);
            } else {
                url = mImageUrl + LANDSCAPE_ADS_URL_SUFFIX;
            }
            break;
        // Any other orientation value, such as undefined, gets the plain image URL, as portrait
        // does.
        default:
            url = mImageUrl;
            break;
        }
        return url;
    }

}
