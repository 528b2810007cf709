package com.daldeza.samy.util.ui;

import android.view.View;

/**
 * A generic interface for listening to click events.
 *
 */
public interface TextLinkClickListener {


    /**
     * Called when a text link has been clicked.
     *
     * @param widget The view that the click was detected on.
     * @param clickedText The string that was clicked.
     */
    void onTextLinkClick(View widget, String clickedText);



}
