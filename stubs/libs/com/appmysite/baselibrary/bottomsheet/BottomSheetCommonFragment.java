// Stand-in for the maker's base library com.appmysite.baselibrary.bottomsheet (not served): a plain
// DialogFragment showing the model's title and description with a close (x) button and the
// positive/negative buttons that have a text; button taps go to the listener.
package com.appmysite.baselibrary.bottomsheet;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

public class BottomSheetCommonFragment extends DialogFragment {
    private BottomSheetModel config = new BottomSheetModel();
    private BottomSheetDualButtonListener listener;

    public BottomSheetModel getConfig() { return config; }
    public void setConfig(BottomSheetModel config) { this.config = config; }
    public BottomSheetDualButtonListener getListener() { return listener; }
    public void setListener(BottomSheetDualButtonListener listener) { this.listener = listener; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(requireContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(32, 32, 32, 32);
        if (config.getShowCrossButton()) addButton(root, "✕").setOnClickListener(v -> dismiss());
        addText(root, config.getDialogTitle());
        addText(root, config.getDialogDescription());
        if (!TextUtils.isEmpty(config.getPositiveButtonText())) {
            addButton(root, config.getPositiveButtonText()).setOnClickListener(v -> {
                if (listener != null) listener.onPositiveButtonClick(); else dismiss();
            });
        }
        if (!TextUtils.isEmpty(config.getNegativeButtonText())) {
            addButton(root, config.getNegativeButtonText()).setOnClickListener(v -> {
                if (listener != null) listener.onNegativeButtonClick(); else dismiss();
            });
        }
        setCancelable(config.getCancellableOnTouchOutside());
        return root;
    }

    private static void addText(LinearLayout root, String text) {
        if (TextUtils.isEmpty(text)) return;
        TextView view = new TextView(root.getContext());
        view.setText(text);
        root.addView(view);
    }

    private static Button addButton(LinearLayout root, String text) {
        Button button = new Button(root.getContext());
        button.setText(text);
        root.addView(button);
        return button;
    }
}
