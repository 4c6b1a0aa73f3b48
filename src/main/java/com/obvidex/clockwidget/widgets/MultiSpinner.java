package com.obvidex.clockwidget.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * A spinner whose tap opens a multi-choice dialog over its items instead of the single-choice
 * list. When the dialog closes (OK, back or a tap outside) the spinner shows the chosen names
 * joined by commas and the listener gets one flag per item, in item order.
 */
public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener,
        DialogInterface.OnCancelListener {

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    private List<String> items;
    private boolean[] selected;
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        selected[which] = isChecked;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < items.size(); i++) {
            if (selected[i]) {
                if (sb.length() > 0)
                    sb.append(",");
                sb.append(items.get(i));
            }
        }
        showText(sb.toString());
        listener.onItemsSelected(selected);
    }

    @Override
    public boolean performClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setOnCancelListener(this);
        builder.show();
        return true;
    }

    /**
     * Items found in selectedItems start checked; allText is shown until the dialog is used.
     */
    public void setItems(List<String> items, List<String> selectedItems, String allText,
            MultiSpinnerListener listener) {
        this.items = items;
        this.listener = listener;
        selected = new boolean[items.size()];
        for (int i = 0; i < items.size(); i++)
            selected[i] = selectedItems.contains(items.get(i));
        showText(allText);
    }

    private void showText(String text) {
        setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item,
                new String[] { text }));
    }
}
