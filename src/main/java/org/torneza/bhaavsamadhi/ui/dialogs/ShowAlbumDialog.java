/*
 * Shows one album passed in the arguments: its name, its cover loaded by Glide, and its tracks in
 * a list sorted by track order. The dialog closes on the close button, the back key, or a swipe
 * across its window.
 */
package org.torneza.bhaavsamadhi.ui.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAlbum;
import org.torneza.bhaavsamadhi.ui.adapters.DialogTracksListAdapter;
import org.torneza.bhaavsamadhi.utils.SwipeDismissTouchListener;

public class ShowAlbumDialog extends DialogFragment
{
    /**
     * The album is passed as a Serializable under "BhaavSamadhiAlbum" and read back in onCreate.
     */
    public static ShowAlbumDialog newInstance(BhaavSamadhiAlbum bhaavSamadhiAlbum)
    {
        ShowAlbumDialog f = new ShowAlbumDialog();
        Bundle args = new Bundle();
        args.putSerializable("BhaavSamadhiAlbum", bhaavSamadhiAlbum);
        f.setArguments(args);

        return f;
    }

    private BhaavSamadhiAlbum bhaavSamadhiAlbum;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_BigDialog);

        if (getArguments() != null)
        {
            bhaavSamadhiAlbum = (BhaavSamadhiAlbum) getArguments().getSerializable("BhaavSamadhiAlbum");
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Dialog dialog = getDialog();
        // The swipe listener is set again on each resume and always allows dismissal.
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
        View view = inflater.inflate(R.layout.dialog_show_album, container, false);

        RoundedImageView showAlbumDialogAlbumArt = view.findViewById(R.id.showAlbumDialogAlbumArt);
        TextView showAlbumDialogAlbumName = view.findViewById(R.id.showAlbumDialogAlbumName);
        RecyclerView showAlbumDialogRecyclerView = view.findViewById(R.id.showAlbumDialogRecyclerView);
        Button showAlbumDialogCloseButton = view.findViewById(R.id.showAlbumDialogCloseButton);

        showAlbumDialogAlbumName.setText(bhaavSamadhiAlbum.getAlbumName());
        // The rotating placeholder shows while the image loads; if loading fails, the sun logo is
        // shown instead.
        Glide.with(requireActivity())
                .load(bhaavSamadhiAlbum.getAlbumArtUrl())
                .centerCrop()
                .placeholder(R.drawable.rotate_animation)
                .error(R.drawable.sun_logo)
                .into(showAlbumDialogAlbumArt);

        // Sorts the album's own track list in place, ascending by track order: orders 3, 1, 2
        // become 1, 2, 3, and the adapter below is given that sorted list.
        bhaavSamadhiAlbum.getAudioTracks().sort((o1, o2) -> o1.getTrack_order() - o2.getTrack_order());
        showAlbumDialogRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        showAlbumDialogRecyclerView.setItemAnimator(new DefaultItemAnimator());
        DialogTracksListAdapter adapter = new DialogTracksListAdapter(bhaavSamadhiAlbum.getAudioTracks(), requireActivity());
        showAlbumDialogRecyclerView.setAdapter(adapter);

        // The root view must be focusable in touch mode and hold focus to receive key events, or
        // the listener below would not see the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) ->
        {
            // Only the down event closes the dialog, so one press does not act twice, and
            // returning true consumes it; every other key returns false and passes on.
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    dismiss();
                    return true;
                }
            }

            return false;
        });

        showAlbumDialogCloseButton.setOnClickListener(v -> dismiss());

        return view;
    }
}
