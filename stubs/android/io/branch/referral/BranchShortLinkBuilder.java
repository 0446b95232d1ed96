// Stand-in for the Branch deep-link SDK (io.branch.referral): there is no Branch server here.
package io.branch.referral;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the maker of Branch links: the link is https://app.example/ with the tags,
 * channel, feature, stage and parameters given as its query.
 */
public class BranchShortLinkBuilder {
    private final List<String> tags = new ArrayList<String>();
    private String channel;
    private String feature;
    private String stage;
    private final Map<String, String> parameters = new LinkedHashMap<String, String>();

    public BranchShortLinkBuilder(Context context) {
    }

    public BranchShortLinkBuilder addTag(String tag) {
        tags.add(tag);
        return this;
    }

    public BranchShortLinkBuilder setChannel(String channel) {
        this.channel = channel;
        return this;
    }

    public BranchShortLinkBuilder setFeature(String feature) {
        this.feature = feature;
        return this;
    }

    public BranchShortLinkBuilder setStage(String stage) {
        this.stage = stage;
        return this;
    }

    public BranchShortLinkBuilder addParameters(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    /** Hands the link to listener on the main thread. */
    public void generateShortUrl(final Branch.BranchLinkCreateListener listener) {
        Uri.Builder link = Uri.parse("https://app.example/").buildUpon();
        for (String tag : tags) {
            link.appendQueryParameter("tag", tag);
        }
        if (channel != null) {
            link.appendQueryParameter("channel", channel);
        }
        if (feature != null) {
            link.appendQueryParameter("feature", feature);
        }
        if (stage != null) {
            link.appendQueryParameter("stage", stage);
        }
        for (Map.Entry<String, String> parameter : parameters.entrySet()) {
            link.appendQueryParameter(parameter.getKey(), parameter.getValue());
        }
        final String url = link.build().toString();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onLinkCreate(url, null);
            }
        });
    }
}
