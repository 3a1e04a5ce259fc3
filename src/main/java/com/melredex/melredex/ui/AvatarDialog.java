/*
 * Lets the player pick an avatar and edit a display name. onCreateView reads the saved avatar and
 * name from PrefUtils, shows them, wires the edit-name and done buttons, then starts AvatarsTask
 * to decode the avatar images off the main thread. When that task finishes, it fills the grid
 * through AvatarList, and taps there save the choice and refresh both the grid and the large
 * image. The static mAvatars list and mCurrentAvatarResourceId are shared by the dialog, its
 * adapter and the task. onDestroyView releases the typed arrays and bitmaps and clears the list.
 */
package com.melredex.melredex.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.makeramen.roundedimageview.RoundedImageView;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.melredex.melredex.R;
import com.melredex.melredex.utils.NamesHelper;
import com.melredex.melredex.utils.PrefUtils;
import com.melredex.melredex.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

public class AvatarDialog extends DialogFragment {

    /**
     * Static so that the static adapter and task can reach it; it is set in onPostExecute and
     * nulled in onDestroyView, so it is null until loading finishes and again after the view is
     * destroyed.
     */
    private static List<Avatar> mAvatars;
    /**
     * Static and read by AvatarList.getView to decide which cell gets the highlight border; a
     * negative value makes setAvatar show the default drawable.
     */
    private static int mCurrentAvatarResourceId;
    /**
     * Pixel edge length for each grid bitmap, taken from a dimension resource and truncated to
     * int; AvatarsTask reads it from its background thread.
     */
    private int mAvatarWidthHeight;
    private GridView mGridViewAvatars;
    protected Activity mActivity;
    private ProgressWheel mWheel;
    private RoundedImageView mAvatarImage;
    private TextView mName;
    private ImageButton mEditNameButton;
    private FancyButton mDoneButton;
    private TypedArray mMaleAvatars;
    private TypedArray mFemaleAvatars;
    /**
     * When false, the dialog cannot be cancelled by back or outside touch, and onDismiss hands
     * control to MainActivity.doNextAction instead of startConfetti.
     */
    private boolean mAllowDismiss;

    static AvatarDialog newInstance(Boolean allowDismiss) {
        AvatarDialog dialog = new AvatarDialog();
        Bundle args = new Bundle();
        args.putBoolean("allowDismiss", allowDismiss);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_avatar, container, false);
        // Missing arguments are treated as false, so a dialog created without newInstance can only
        // be closed through the done button.
        mAllowDismiss = getArguments() != null && getArguments().getBoolean("allowDismiss");
        setCancelable(mAllowDismiss);
        mAvatarWidthHeight = (int) getResources().getDimension(R.dimen.avatar_dialog_avatar_size);

        mGridViewAvatars = view.findViewById(R.id.gvAvatars);
        mWheel = view.findViewById(R.id.progress_wheel);
        mAvatarImage = view.findViewById(R.id.avatar);
        mName = view.findViewById(R.id.name);
        mEditNameButton = view.findViewById(R.id.btnEditName);
        mDoneButton = view.findViewById(R.id.btnDone);

        mMaleAvatars = getResources().obtainTypedArray(R.array.male_avatar_ids);
        mFemaleAvatars = getResources().obtainTypedArray(R.array.female_avatar_ids);

        // mActivity is set in onAttach, which runs before onCreateView, so it is available here.
        mCurrentAvatarResourceId = PrefUtils.getAvatarResourceId(mActivity);
        setAvatar();

        String lastName = PrefUtils.getLastNameUsed(mActivity);
        // On first use, a generated "Player" name is stored at once, so later reads of the last
        // name are no longer null.
        if(lastName == null) {
           lastName = "Player" + Utils.randInt(1, 99999);
            PrefUtils.setLastNameUsed(mActivity, lastName);
        }
        mName.setText(lastName);

        mEditNameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setTitle("Your Name:");
                FrameLayout container = new FrameLayout(mActivity);

                final EditText input = new EditText(mActivity);
                input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                input.setSingleLine();
                // Rejects an insertion when the current text's UTF-8 bytes plus the inserted
                // text's bytes would exceed 60; for example, 58 existing bytes plus "é" (2 bytes)
                // gives 60 and is accepted, but one more character is then dropped.
                InputFilter filterForUTF8 = new InputFilter() {
                    // limits the name to 60 bytes in UTF-8
                    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                        try {
                            // A replacement or deletion (dstart != dend) always passes, and so
                            // does the rare case where UTF-8 encoding throws.
                            if(dstart == dend) { // only check if we're performing the actual insertion (not deletion)
                                if (dest.toString().getBytes("UTF-8").length + source.toString().getBytes("UTF-8").length > 60) {
                                    return "";
                                }
                            }
                            return null;
                        } catch (UnsupportedEncodingException e) {}
                        return null;
                    }
                };

                // The 20-character limit and the 60-byte limit both apply, so multibyte names can
                // be stopped by the byte limit before reaching 20 characters.
                input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) , filterForUTF8});
                String lastName = PrefUtils.getLastNameUsed(mActivity);
                // Generated "Player" names are not prefilled, so the field starts empty until the
                // user has saved a name of their own.
                if (lastName != null  && !lastName.startsWith("Player")) {
                    input.setText(lastName);
                    input.setSelection(input.getText().length());
                }
                input.setSelectAllOnFocus(true);
                input.requestFocus();



                int pixelOffset = (int) Utils.convertDpToPixel(24, mActivity);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.leftMargin = pixelOffset;
                params.rightMargin = pixelOffset;
                input.setLayoutParams(params);
                container.addView(input);
                builder.setView(container);

                // A null listener here only makes the button appear; its real listener is set
                // after show().
                builder.setPositiveButton("Submit", null);


                final AlertDialog nameDialog = builder.create();

                if (nameDialog.getWindow() != null) {
                    nameDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
                // getButton returns null until the dialog has been shown, so the listener below
                // must be set after this call.
                nameDialog.show();

                nameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Whitespace is trimmed before validation, and only a name accepted by
                        // NamesHelper.isValidName is saved and displayed.
                        String name = input.getText().toString().trim();
                        if (NamesHelper.isValidName(name)) {
                            PrefUtils.setLastNameUsed(mActivity, name);
                            mName.setText(name);
                        }
                        else {
                            final AlertDialog invalidNameDialog = new AlertDialog.Builder(mActivity).create();
                            invalidNameDialog.setMessage("Invalid name.");
                            invalidNameDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            invalidNameDialog.show();
                        }
                        // Runs whether or not the name was valid, so an invalid entry closes the
                        // editor and leaves only the "Invalid name." alert open.
                        nameDialog.dismiss();
                    }
                });
            }
        });

        mDoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // load avatars in background
        new AvatarsTask(this).execute();


        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // Removes the title bar so that only the inflated layout is shown.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        return dialog;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // A non-Activity context leaves mActivity null; onDismiss checks for that, but the other
        // methods use it without a check.
        if(context instanceof Activity){
            mActivity = (Activity) context;
        }

    }

    @Override
    public void onDetach() {
        super.onDetach();
    }



    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mActivity != null) {
            // Only MainActivity gets the doNextAction or startConfetti follow-up; any activity
            // that implements OnDismissListener is also notified with the same dialog.
            if (mActivity instanceof MainActivity) {
                if (!mAllowDismiss) {
                    ((MainActivity) mActivity).doNextAction();
                } else {
                    ((MainActivity) mActivity).startConfetti();
                }
            }
            // pass on to any other containing activity
            if (mActivity instanceof DialogInterface.OnDismissListener) {
                ((DialogInterface.OnDismissListener) mActivity).onDismiss(dialog);
            }
        }
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The typed arrays are obtained in each onCreateView, so they are recycled here to match.
        if(mMaleAvatars != null) {
            mMaleAvatars.recycle();
        }
        if(mFemaleAvatars != null) {
            mFemaleAvatars.recycle();
        }
        // Every decoded avatar bitmap is recycled, and the shared list is cleared so that a later
        // instance loads its own.
        if(mAvatars != null) {
            for(int i=0; i<mAvatars.size(); i++) {
                if(!mAvatars.get(i).getBitmap().isRecycled()) {
                    mAvatars.get(i).getBitmap().recycle();
                }
            }
            mAvatars = null;
        }
    }

    private void setAvatar() {
        // The large preview is decoded at full size and scaled to 150 by 150 pixels; a negative id
        // means no avatar has been chosen yet.
        if(mCurrentAvatarResourceId >= 0) {
            Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(getResources(), mCurrentAvatarResourceId), 150, 150, true);
            mAvatarImage.setImageBitmap(bitmap);
        }
        else {
            mAvatarImage.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.avatar_default));
        }

    }

    /**
     * Grid adapter that draws each avatar with a border; the border colour shows whether that
     * avatar is the current one.
     */
    private static class AvatarList extends ArrayAdapter<Avatar> {

        private final Activity context;

        AvatarList(Activity context, ArrayList<Avatar> avatars) {
            super(context, 0, avatars);
            this.context = context;
        }

        class ViewHolder {
            private RoundedImageView avatarImage;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {

            // Reads from the static mAvatars list rather than getItem, which is the same list
            // passed in by onPostExecute.
            Avatar avatar = mAvatars.get(position);

            // create the view being assigned
            AvatarList.ViewHolder holder;

            if (convertView == null) {

                LayoutInflater inflater = context.getLayoutInflater();

                convertView = inflater.inflate(R.layout.avatar, parent, false );

                holder = new AvatarList.ViewHolder();

                holder.avatarImage = convertView.findViewById(R.id.avatar_image);

                convertView.setTag(holder);

            } else {
                holder = (AvatarList.ViewHolder) convertView.getTag();
            }

            holder.avatarImage.setImageBitmap(avatar.getBitmap());
            // Both branches set the colour and the 2dp width, because a recycled cell may still
            // carry the selected style from an earlier position.
            if(mCurrentAvatarResourceId == avatar.getResourceId()) {
                holder.avatarImage.setBorderColor(ContextCompat.getColor(context, R.color.correct_label));
                holder.avatarImage.setBorderWidth(Utils.convertDpToPixel(2, context));
            }
            else {
                holder.avatarImage.setBorderColor(ContextCompat.getColor(context, R.color.default_text));
                holder.avatarImage.setBorderWidth(Utils.convertDpToPixel(2, context));
            }


            return convertView;
        }

    }

    private static class Avatar {

        private Bitmap bitmap;
        private int resourceId;

        public Avatar(Bitmap bitmap, int resourceId) {
            this.bitmap = bitmap;
            this.resourceId = resourceId;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public int getResourceId() {
            return resourceId;

        }

    }

    /**
     * Decodes all avatar images on a background thread and hands them to the dialog's grid; it
     * holds only a WeakReference to the dialog.
     */
    public static class AvatarsTask extends AsyncTask<Void, Void, ArrayList<Avatar>> {

        private WeakReference<AvatarDialog> dialogReference;

        // only retain a weak reference to the dialog
        AvatarsTask(AvatarDialog dialog) {
            dialogReference = new WeakReference<>(dialog);
        }

        /**
         * Returns null when the dialog is gone, being removed, not added, or when any exception
         * occurs; onPostExecute then does nothing and the progress wheel stays visible.
         */
        protected ArrayList<Avatar> doInBackground(Void... params) {
            try {
                AvatarDialog dialog = dialogReference.get();
                if(dialog == null || dialog.isRemoving()) {
                    return null;
                }

                if(!dialog.isAdded()) {
                    return null;
                }

                // Capacity is the total of both arrays, male avatars first, each decoded and
                // scaled to mAvatarWidthHeight square.
                ArrayList<Avatar> avatars = new ArrayList<>(dialog.mMaleAvatars.length() + dialog.mFemaleAvatars.length());
                for (int index = 0; index < dialog.mMaleAvatars.length(); ++index) {
                    int resourceId = dialog.mMaleAvatars.getResourceId(index, 0);
                    Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(dialog.getResources(), resourceId), dialog.mAvatarWidthHeight, dialog.mAvatarWidthHeight, true);
                    avatars.add(new Avatar(bitmap, resourceId));
                }
                for (int index = 0; index < dialog.mFemaleAvatars.length(); ++index) {
                    int resourceId = dialog.mFemaleAvatars.getResourceId(index, 0);
                    Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(dialog.getResources(), resourceId), dialog.mAvatarWidthHeight, dialog.mAvatarWidthHeight, true);
                    avatars.add(new Avatar(bitmap, resourceId));
                }
                // Shuffling gives the grid a different order each time it loads, which is why
                // click handlers look up ids by position in the shuffled list.
                Collections.shuffle(avatars);
                return avatars;

            } catch (Exception e) {
                return null;
            }

        }

        @Override
        protected void onPostExecute(ArrayList<Avatar> result) {
            AvatarDialog dialog = dialogReference.get();
            // Checked again on the main thread because the dialog may have been dismissed while
            // decoding ran.
            if (dialog == null || dialog.isRemoving() || !dialog.isAdded()) {
                return;
            }

            if(result != null) {
                // Publishing the list here makes it available to AvatarList.getView and to the
                // click handler below.
                mAvatars = result;
                final AvatarList adapter = new AvatarList(dialog.mActivity, result);
                dialog.mGridViewAvatars.setAdapter(adapter);
                dialog.mGridViewAvatars.setOnItemClickListener(
                        new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                                // mAvatars is null after onDestroyView, so taps that arrive after
                                // teardown are ignored.
                                if(dialog.mActivity != null && mAvatars != null) {
                                    // Saves the resource entry name, not the numeric id, then
                                    // updates the shared id, redraws the grid borders and
                                    // refreshes the large preview.
                                    PrefUtils.setAvatar(dialog.mActivity, dialog.mActivity.getResources().getResourceEntryName(mAvatars.get(position).getResourceId()));
                                    mCurrentAvatarResourceId = mAvatars.get(position).getResourceId();
                                    adapter.notifyDataSetChanged();
                                    dialog.setAvatar();
                                }
                            }
                        }
                );
                // The wheel is hidden only after a successful load.
                dialog.mWheel.setVisibility(View.INVISIBLE);
            }
        }
    }

}
