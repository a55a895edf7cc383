/*
 * Shows a single-choice dialog of layout_entries with the module's current layout preselected. A
 * pick saves values[which] through the repository, tells layoutChangeListener, then dismisses.
 * onDismiss forwards to the listener given to setOnDismissListener.
 */
package app.feeditem.list;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.appyet.context.ApplicationContext;
import com.appyet.data.Module;
import com.bassim.all2017.R;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Arrays;

/**
 * The layout picker: lists the layouts applyLayout knows, stores the choice for the module and
 * hands it to its listener.
 */
public class SpeedSettingsFragment extends DialogFragment {

    public interface LayoutChangeListener {
        void onLayoutChanged(String layout);
    }

    /**
     * The caller sets these before showing the dialog: moduleId and layoutChangeListener are used
     * on a pick, and module only for the preselection.
     */
    public Long moduleId;
    public Module module;
    public LayoutChangeListener layoutChangeListener;
    private DialogInterface.OnDismissListener onDismissListener;

    public static SpeedSettingsFragment newInstance() {
        return new SpeedSettingsFragment();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final String[] values = getResources().getStringArray(R.array.layout_values);
        // indexOf gives -1 when there is no module or its layout is not among the values, and -1
        // checks no row.
        int checked = module == null ? -1 : Arrays.asList(values).indexOf(module.getLayout());
        return new MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.layout)
                .setSingleChoiceItems(R.array.layout_entries, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ApplicationContext) requireActivity().getApplicationContext()).repository.setModuleLayout(moduleId, values[which]);
                        layoutChangeListener.onLayoutChanged(values[which]);
                        dismiss();
                    }
                })
                .create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The dismiss listener runs after the dialog's own dismissal handling.
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
