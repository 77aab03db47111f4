package com.norbera.common.Defines;

import android.content.Context;
import android.view.View;

import com.norbera.common.NorbeRaViewFactory;

/**
 * One message row (sender photo, name, text, time); NorbeRaViewFactory.FillMessageItemView fills
 * it.
 */
public class DefinesMessageItemView extends DefinesView {

    public interface DefinesMessageItemViewHandler {
        /** Long press on message index, for its actions. */
        void showContextMenu(int index);

        void onProfileImageClick(int index);

        void onMessageItemClick(int index);
    }

    @Override
    public View BuildView(Context context) {
        return Styled(NorbeRaViewFactory.CreateMessageItemView(context, null));
    }
}
