/*
 * Full-screen layout shown when a channel needs a subscription. Construction inflates its children
 * and sets the background. After that, updateChannelLogo loads a channel's images into the logo
 * view through the shared thumbnail helper.
 */
package com.brivofen.android.ottplayer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brivofen.android.ottplayer.R;
import com.brivofen.android.ottplayer.backend.rest.model.Images;
import com.brivofen.android.ottplayer.helper.ThumbnailLoadingHelper;

public class CustomSubscriptionNeededView extends RelativeLayout {

    private ImageView ivChannelLogo;

    public CustomSubscriptionNeededView(Context context) {
        super(context);

        // Inflation is skipped in the layout editor preview, so ivChannelLogo stays null there;
        // all four constructors use this same guard.
        if (!isInEditMode()) {
            init();
        }
    }

    public CustomSubscriptionNeededView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            init();
        }
    }

    public CustomSubscriptionNeededView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        if (!isInEditMode()) {
            init();
        }
    }

    public CustomSubscriptionNeededView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        if (!isInEditMode()) {
            init();
        }
    }

    private void init() {
        LayoutInflater li = LayoutInflater.from(getContext());
        // With attachToRoot true the inflated children join this layout and v is this view itself,
        // which is why the logo can be found through it.
        View v = li.inflate(R.layout.view_subscription_needed, this, true);

        setBackgroundResource(R.drawable.background);
        this.ivChannelLogo = v.findViewById(R.id.subscription_channel_logo_iv);
    }

    /**
     * Needs init to have run, otherwise the helper receives a null ImageView.
     */
    public void updateChannelLogo(Images images) {
        ThumbnailLoadingHelper.INSTANCE.loadBigCenterLogo(this.ivChannelLogo, images);
    }
}
