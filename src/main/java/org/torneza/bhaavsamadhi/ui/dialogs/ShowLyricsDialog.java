/*
 * Shows a track's lyrics in a dialog, either as HTML text in a WebView or as an image loaded with
 * Glide, with tabs to switch between them when both exist. The factory methods pack the lyrics,
 * track name and an optional origin string into arguments. onCreate unpacks them before
 * onCreateView builds the views. The origin decides how closing works: from "AUDIO_PLAYER", the
 * close button and back key swap this dialog for a fresh AudioPlayerDialog under the "dialog" tag;
 * otherwise they just dismiss. A swipe on the window also dismisses.
 */
package org.torneza.bhaavsamadhi.ui.dialogs;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import org.torneza.bhaavsamadhi.R;
import org.torneza.bhaavsamadhi.models.BhaavSamadhiAudioLyrics;
import org.torneza.bhaavsamadhi.utils.SwipeDismissTouchListener;

public class ShowLyricsDialog extends DialogFragment {
    private BhaavSamadhiAudioLyrics bhaavSamadhiAudioLyrics;
    /**
     * Origin marker compared case-insensitively with "AUDIO_PLAYER". The two-argument factory
     * leaves it null, which makes every close a plain dismiss.
     */
    private String comingFrom;
    private String trackName;

    TabLayout lyricsTypeChooser;
    ImageView hindiLyrics;
    WebView transliterationLyrics;

    ImageView lyricsClose;
    TextView lyricsTrackName;

    /**
     * Captured in onCreate and used later for Glide and the activity's fragment manager, so those
     * calls rely on the dialog still being attached.
     */
    private FragmentActivity activity;

    /**
     * Leaves "ComingFrom" unset, so comingFrom reads back as null and closing only dismisses.
     */
    public static ShowLyricsDialog newInstance(BhaavSamadhiAudioLyrics bhaavSamadhiAudioLyrics, String trackName) {
        ShowLyricsDialog showLyricsDialog = new ShowLyricsDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable("TrackLyrics", bhaavSamadhiAudioLyrics);
        bundle.putString("TrackName", trackName);
        showLyricsDialog.setArguments(bundle);
        return showLyricsDialog;
    }

    public static ShowLyricsDialog newInstance(BhaavSamadhiAudioLyrics bhaavSamadhiAudioLyrics, String comingFrom, String trackName) {
        ShowLyricsDialog showLyricsDialog = new ShowLyricsDialog();
        Bundle bundle = new Bundle();
        bundle.putParcelable("TrackLyrics", bhaavSamadhiAudioLyrics);
        bundle.putString("ComingFrom", comingFrom);
        bundle.putString("TrackName", trackName);
        showLyricsDialog.setArguments(bundle);
        return showLyricsDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Style is set here because it must be in place before the dialog itself is created.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_BigDialog);
        activity = getActivity();
        // Without arguments the lyrics field stays null and onCreateView dereferences it, so
        // instances are expected to come from a factory method.
        if (getArguments() != null) {
            bhaavSamadhiAudioLyrics = getArguments().getParcelable("TrackLyrics");
            comingFrom = getArguments().getString("ComingFrom");
            trackName = getArguments().getString("TrackName");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached in onResume, when getDialog() already has a window. canDismiss
        // always returns true, so any completed swipe closes the dialog.
        Window window = getDialog().getWindow();
        window.getDecorView().setOnTouchListener(new SwipeDismissTouchListener(
                window.getDecorView(),
                null,
                new SwipeDismissTouchListener.DismissCallbacks() {
                    @Override
                    public boolean canDismiss(Object token) {
                        return true;
                    }

                    @Override
                    public void onDismiss(View view, Object token) {
                        //dismiss dialog
                        dismiss();
                    }
                })
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_show_lyrics, container, false);
        // The root view takes focus so it receives key events; without it the back-key listener
        // below would not fire.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener((v, keyCode, event) -> {
            // Only ACTION_DOWN is handled, so one back press acts once instead of again on its
            // ACTION_UP.
            if(event.getAction() == KeyEvent.ACTION_DOWN) {
                if(keyCode == KeyEvent.KEYCODE_BACK) {
                    if("AUDIO_PLAYER".equalsIgnoreCase(comingFrom)) {
                        // The fragment tagged "dialog" is removed and the new AudioPlayerDialog is
                        // added in the same transaction, which show() commits, so the swap happens
                        // in one step.
                        FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                        Fragment prevFragment = activity.getSupportFragmentManager().findFragmentByTag("dialog");
                        if (prevFragment != null) {
                            fragmentTransaction.remove(prevFragment);
                        }
                        AudioPlayerDialog audioPlayerDialog = AudioPlayerDialog.newInstance();
                        audioPlayerDialog.show(fragmentTransaction, "dialog");
                    } else {
                        dismiss();
                    }

                    // Returning true consumes the back press, so the dialog's default back
                    // handling does not also run.
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        });

        lyricsTypeChooser = view.findViewById(R.id.lyricsTypeChooser);
        transliterationLyrics = view.findViewById(R.id.transliterationLyrics);
        hindiLyrics = view.findViewById(R.id.hindiLyrics);
        lyricsClose = view.findViewById(R.id.lyricsClose);
        lyricsTrackName = view.findViewById(R.id.lyricsTrackName);

        lyricsTrackName.setText(trackName);

        // Same origin-dependent close as the back key above.
        lyricsClose.setOnClickListener(v -> {

            if("AUDIO_PLAYER".equalsIgnoreCase(comingFrom)) {
                FragmentTransaction fragmentTransaction = activity.getSupportFragmentManager().beginTransaction();
                Fragment prevFragment = activity.getSupportFragmentManager().findFragmentByTag("dialog");
                if (prevFragment != null) {
                    fragmentTransaction.remove(prevFragment);
                }
                AudioPlayerDialog audioPlayerDialog = AudioPlayerDialog.newInstance();
                audioPlayerDialog.show(fragmentTransaction, "dialog");
            } else {
                dismiss();
            }
        });

        // Tab 0 holds the HTML lyrics and tab 1 the image. With no HTML, the image is shown
        // straight away; otherwise tab 0 is selected and the HTML is loaded into the WebView.
        if(bhaavSamadhiAudioLyrics.getLyrics_object() == null || bhaavSamadhiAudioLyrics.getLyrics_object().isEmpty()) {
            hindiLyrics.setVisibility(View.VISIBLE);
            transliterationLyrics.setVisibility(View.GONE);
            Glide.with(activity).load(bhaavSamadhiAudioLyrics.getHindi_lyrics()).fitCenter()
                    .placeholder(R.drawable.rotate_animation)
                    .error(R.drawable.sun_logo)
                    .into(hindiLyrics);
        } else {
            lyricsTypeChooser.selectTab(lyricsTypeChooser.getTabAt(0));
            hindiLyrics.setVisibility(View.GONE);
            transliterationLyrics.setVisibility(View.VISIBLE);
            transliterationLyrics.loadDataWithBaseURL(null, bhaavSamadhiAudioLyrics.getLyrics_object(), "text/html", "UTF-8", null);
        }

        // Tab 1 is removed before tab 0 because removing tab 0 first would shift the image tab to
        // index 0. For example, with tabs [html, image] and both empty, removing index 1 leaves
        // [html], then removing index 0 leaves []; the other order would make getTabAt(1) return
        // null.
        if(bhaavSamadhiAudioLyrics.getHindi_lyrics() == null || bhaavSamadhiAudioLyrics.getHindi_lyrics().isEmpty()) {
            lyricsTypeChooser.removeTab(lyricsTypeChooser.getTabAt(1));
        }

        if(bhaavSamadhiAudioLyrics.getLyrics_object() == null || bhaavSamadhiAudioLyrics.getLyrics_object().isEmpty()) {
            lyricsTypeChooser.removeTab(lyricsTypeChooser.getTabAt(0));
        }

        // The listener is added after the initial selection and removals, so those don't trigger
        // it. Position 0 maps to HTML and position 1 to the image, and the content is reloaded
        // each time a tab is chosen.
        lyricsTypeChooser.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                switch (tab.getPosition()) {
                    case 0:
                        hindiLyrics.setVisibility(View.GONE);
                        transliterationLyrics.setVisibility(View.VISIBLE);
                        transliterationLyrics.loadDataWithBaseURL(null, bhaavSamadhiAudioLyrics.getLyrics_object(), "text/html", "UTF-8", null);
                        break;
                    case 1:
                        hindiLyrics.setVisibility(View.VISIBLE);
                        transliterationLyrics.setVisibility(View.GONE);
                        Glide.with(activity).load(bhaavSamadhiAudioLyrics.getHindi_lyrics()).fitCenter()
                                .placeholder(R.drawable.rotate_animation)
                                .error(R.drawable.sun_logo)
                                .into(hindiLyrics);
                        break;
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
