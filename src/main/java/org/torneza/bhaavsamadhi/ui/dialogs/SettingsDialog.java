/*
 * Shows the settings panel: a fixed version label and a profile area that shows either the
 * signed-in user's name and email with a disconnect button, or a reason text with a connect
 * button. fetchProfileIfSaved chooses between the two from the cached user and runs when the view
 * is built, after disconnecting, and when the profile sync dialog reports back. Disconnecting
 * clears the cached user and the online playlists and tells the parent through an empty result
 * under ADD_PLAYLIST_DIALOG. Connecting opens SyncProfileDialog and listens for its result under
 * SYNC_PROFILE_DIALOG.
 */
package org.torneza.bhaavsamadhi.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiUser;
import org.torneza.bhaavsamadhi.utils.ConstantsNUtils;
import org.torneza.bhaavsamadhi.utils.SwipeDismissTouchListener;

public class SettingsDialog extends DialogFragment
{
    /**
     * Result key the connect button's listener is registered under.
     */
    public static final String SYNC_PROFILE_DIALOG = "SYNC_PROFILE_DIALOG";

    public static SettingsDialog newInstance()
    {
        return new SettingsDialog();
    }

    private FragmentActivity activity;

    TextView versionText, profileFullName, profileEmail, profileConnectReason;
    Button profileDisconnectButton, profileConnectButton, settingsDialogCloseButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_BigDialog);

        activity = getActivity();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Dialog dialog = getDialog();
        // A swipe across the window dismisses the dialog; the listener is set again on every
        // resume and canDismiss never refuses.
        Window window = dialog.getWindow();

        // Setup any handling of incoming events
        window.getDecorView().setOnTouchListener(new SwipeDismissTouchListener(
                window.getDecorView(),
                null,
                new SwipeDismissTouchListener.DismissCallbacks()
                {
                    @Override
                    public boolean canDismiss(Object token)
                    {
                        return true;
                    }

                    @Override
                    public void onDismiss(View view, Object token)
                    {
                        dismiss();
                    }
                }));

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.dialog_settings, container, false);

        versionText = view.findViewById(R.id.versionText);
        profileFullName = view.findViewById(R.id.profileFullName);
        profileEmail = view.findViewById(R.id.profileEmail);
        profileConnectReason = view.findViewById(R.id.profileConnectReason);
        profileDisconnectButton = view.findViewById(R.id.profileDisconnectButton);
        profileConnectButton = view.findViewById(R.id.profileConnectButton);
        settingsDialogCloseButton = view.findViewById(R.id.settingsDialogCloseButton);

        versionText.setText("2.0.5");

        // Views are bound above first, since fetchProfileIfSaved changes their visibility and
        // text.
        fetchProfileIfSaved();

        profileDisconnectButton.setOnClickListener(v -> {
            ConstantsNUtils.removeObjectFromCache(requireContext(), "BhaavSamadhiUser");
            ConstantsNUtils.removeOnlinePlaylists(requireContext());
            fetchProfileIfSaved();
            // The empty bundle only signals whichever listener waits on ADD_PLAYLIST_DIALOG; it
            // carries no data.
            Bundle result = new Bundle();
            getParentFragmentManager().setFragmentResult("ADD_PLAYLIST_DIALOG", result);
        });

        profileConnectButton.setOnClickListener(v -> {
            FragmentTransaction ft = getParentFragmentManager().beginTransaction();
            DialogFragment newFragment = SyncProfileDialog.newInstance();
            // Tied to this dialog's view lifecycle and replaced on each later click, since a
            // fragment manager keeps one listener per key; when the sync dialog sets this key, the
            // profile area is refreshed from the cache.
            getParentFragmentManager().setFragmentResultListener(SYNC_PROFILE_DIALOG, getViewLifecycleOwner(), (requestKey, result) -> {
                if(requestKey.equalsIgnoreCase(SYNC_PROFILE_DIALOG))
                {
                    fetchProfileIfSaved();
                }
            });
            newFragment.show(ft, "sync_profile_dialog");
        });

        settingsDialogCloseButton.setOnClickListener(v -> dismiss());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing when the view is destroyed keeps the dialog from living on without a view. A
        // configuration change rebuilds the view, so the dialog stays then.
        if (!requireActivity().isChangingConfigurations()) dismissAllowingStateLoss();
    }

    private void fetchProfileIfSaved()
    {
        // A null cached user means signed out; each branch sets all five profile views, so nothing
        // from the previous state is left showing.
        BhaavSamadhiUser user = (BhaavSamadhiUser) ConstantsNUtils.getObjectFromCache(requireContext(), "BhaavSamadhiUser");
        if(user != null)
        {
            profileConnectReason.setVisibility(View.GONE);
            profileConnectButton.setVisibility(View.GONE);
            profileDisconnectButton.setVisibility(View.VISIBLE);
            profileFullName.setVisibility(View.VISIBLE);
            profileEmail.setVisibility(View.VISIBLE);
            profileFullName.setText(user.getFull_name());
            profileEmail.setText(user.getEmail_id());
        }
        else
        {
            profileConnectReason.setVisibility(View.VISIBLE);
            profileConnectButton.setVisibility(View.VISIBLE);
            profileDisconnectButton.setVisibility(View.GONE);
            profileFullName.setVisibility(View.GONE);
            profileEmail.setVisibility(View.GONE);
        }
    }
}
