package com.privilor.sherifmostafaquran.mustaphacherif;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * This custom check box does not truncate the title text.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    /**
     * Instantiates a new Custom checkbox preference.
     *
     * @param context The context
     */
    public CustomCheckboxPreference(final Context context) {
        super(context);
    }

    /**
     * Instantiates a new Custom checkbox preference.
     *
     * @param context The context
     * @param attrs   The attribute set
     */
    public CustomCheckboxPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new Custom checkbox preference.
     *
     * @param context      The context
     * @param attrs        The attribute set
     * @param defStyleAttr The style attribute
     */
    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Instantiates a new Custom checkbox preference.
     *
     * @param context         The context
     * @param attrs           The attribute set
     * @param defStyleAttr    The style attribute
     * @param defStyleResource The style resource
     */
    public CustomCheckboxPreference(final Context context, final AttributeSet attrs, final int defStyleAttr,
                                    final int defStyleResource) {
        super(context, attrs, defStyleAttr, defStyleResource);
    }

    @Override
    public final void onBindViewHolder(final PreferenceViewHolder holder) {
        // Super must run first so the view holds the bound title before its line mode is changed.
        super.onBindViewHolder(holder);

        // Let the title wrap onto several lines instead of being truncated.
        final TextView titleTextView = (TextView) holder.findViewById(android.R.id.title);

        // A layout without android.R.id.title is left as it is.
        if (titleTextView != null) {
            // This is set on every bind, so every holder this preference binds lets the title
            // wrap, whichever holder it is.
            titleTextView.setSingleLine(false);
        }
    }
}
