/*
 * Looks up the cancel button in the given view and writes it into the activity's field, and unbind
 * clears that field again; unbind may run once, and a second call throws.
 */
package com.lanvinor.virtualbadge.ui.authentication;

import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;

import com.lanvinor.virtualbadge.R;

import butterknife.internal.Utils;

public final class BiometricsActivity_ViewBinding implements Unbinder {
    private BiometricsActivity target;

    public BiometricsActivity_ViewBinding(BiometricsActivity target, View source) {
        this.target = target;

        // Fails if no view with this id exists or it is not a Button; the quoted text names the
        // field in that error.
        target.cancelButton = Utils.findRequiredViewAsType(source, R.id.cancel_biometrics_button, "field 'cancelButton'", Button.class);
    }

    @Override
    public void unbind() {
        BiometricsActivity target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        target.cancelButton = null;
    }
}
