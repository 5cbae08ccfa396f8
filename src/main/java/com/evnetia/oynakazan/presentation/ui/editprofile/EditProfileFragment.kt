/*
 * Drives the edit-profile screen. It fills the username field and avatar from the locally cached
 * profile, lets the user save a new username or referrer, and replaces the avatar from the camera
 * or the gallery. Image results come back through onActivityResult, are loaded at AVATAR_SIZE_PX,
 * written to a file and passed to ProfileViewModel for upload. All three operations report through
 * LiveData, which renderResult turns into a progress bar, locked controls and a colored snackbar.
 */
package com.evnetia.oynakazan.presentation.ui.editprofile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.bumptech.glide.Glide
import com.google.android.material.snackbar.Snackbar
import com.evnetia.oynakazan.data.StringResourceProvider
import com.evnetia.oynakazan.domain.AnalyticsTracker
import com.evnetia.oynakazan.domain.ApiErrorException
import com.evnetia.oynakazan.domain.ErrorResourceException
import com.evnetia.oynakazan.domain.InvalidArgumentException
import com.evnetia.oynakazan.presentation.model.UIResultState
import com.evnetia.oynakazan.presentation.navigation.FragmentContainerStackManager
import com.evnetia.oynakazan.presentation.ui.hide
import com.evnetia.oynakazan.presentation.ui.setSnackbarBackgroundColor
import com.evnetia.oynakazan.presentation.ui.setStatusBarColor
import com.evnetia.oynakazan.presentation.ui.show
import com.evnetia.oynakazan.presentation.util.getPictureFile
import com.evnetia.oynakazan.presentation.util.getPictureUri
import com.evnetia.oynakazan.presentation.util.loadBitmapFromUri
import com.evnetia.oynakazan.presentation.util.loadSampledBitmap
import com.evnetia.oynakazan.presentation.util.saveBitmapToFile
import com.evnetia.oynakazan.presentation.util.startImageCapture
import com.evnetia.oynakazan.presentation.util.startImagePicker
import com.oynakazanapp.android.R
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import kotlinx.android.synthetic.main.edit_profile_fragment.*
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.io.File

/**
 * Profile editing: the username, the avatar (camera or gallery through ImagePickerDialog) and the
 * referrer. Each job goes through ProfileViewModel and its result is shown in a snackbar.
 */
class EditProfileFragment : Fragment(), StringResourceProvider,
    FragmentContainerStackManager.ContainerFragment {

    /**
     * inject() resolves lazily, so the tracker is looked up only when a click, a result or
     * onSelected first uses it.
     */
    private val logger: AnalyticsTracker by inject()
    /**
     * Koin's viewModel() ties the ProfileViewModel to this fragment as its owner, so it survives
     * configuration changes.
     */
    private val profileViewModel: ProfileViewModel by viewModel()
    /**
     * Holds the image-source subscription, which onDestroy clears.
     */
    private val disposables = CompositeDisposable()
    // Kept as a separate Lazy so onDestroy can tell whether the dialog was ever created
    private val imagePickerDialogLazy = lazy { ImagePickerDialog(context!!) }
    /**
     * Delegates to the Lazy above. Its first access builds the dialog with context!!, so it must
     * not be touched before the fragment is attached.
     */
    private val imagePickerDialog: ImagePickerDialog by imagePickerDialogLazy

    /**
     * The file the camera app writes to; read back when its result arrives.
     */
    private var cameraFile: File? = null

    /**
     * Only inflates the layout; listeners and observers are set up in onActivityCreated.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.edit_profile_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // The back arrow asks the host to reset its icon, so the activity must implement
        // IconController or this cast throws.
        image_back.setOnClickListener {
            (activity as FragmentContainerStackManager.IconController).resetIcon()
        }

        // The cached profile fills the username field once and shows the current avatar
        profileViewModel.profileData.observe(this, Observer { profile ->
            if (input_rumuz.text.isNullOrEmpty()) input_rumuz.setText(profile.userName)
            // The avatar is drawn only when the profile has a URL; a blank one leaves the current
            // image in place.
            if (profile.avatar.isNotBlank()) Glide.with(this).load(profile.avatar).circleCrop().into(image_avatar)
        })
        // Starts the local load, whose result arrives through the profileData observer above.
        profileViewModel.loadLocalProfile()

        // The avatar and its caption open the same dialog instance.
        image_avatar.setOnClickListener { imagePickerDialog.show() }
        label_fotograf_degistir.setOnClickListener { imagePickerDialog.show() }
        // Each choice starts either the system picker or the camera, and the image comes back
        // through onActivityResult.
        imagePickerDialog.observeSelections()
            .subscribeBy(onNext = { source ->
                when (source) {
                    ImagePickerDialog.ImageSource.GALLERY -> startImagePicker(title = R.string.fotograf_sec, fragment = this)
                    ImagePickerDialog.ImageSource.CAMERA -> startCamera()
                }
            })
            .addTo(disposables)

        // Whitespace anywhere in the input is removed before saving; for example, "ali veli" is
        // sent as "aliveli".
        button_rumuz_kaydet.setOnClickListener {
            logger.trackEvent("click", Bundle().apply { putString("item_name", "update_username") })
            // The tag string is also the key errorText uses to find this field's message in a
            // validation error.
            profileViewModel.updateUsername(
                input_rumuz.text.toString().replace("\\s+".toRegex(), ""),
                getString(R.string.tag_username)
            )
        }
        // Follows the same flow as the username button, with the referral field and tag_referans.
        button_referans_kaydet.setOnClickListener {
            logger.trackEvent("click", Bundle().apply { putString("item_name", "set_referral_user") })
            profileViewModel.setReferralUser(
                input_referans.text.toString().replace("\\s+".toRegex(), ""),
                getString(R.string.tag_referans)
            )
        }

        // Each result stream passes its own tag and success text to renderResult.
        profileViewModel.usernameUpdateState.observe(this, Observer {
            renderResult(it, getString(R.string.tag_username), R.string.rumuz_guncellendi)
        })
        profileViewModel.referralState.observe(this, Observer {
            renderResult(it, getString(R.string.tag_referans), R.string.referans_kaydedildi)
        })
        profileViewModel.avatarUploadState.observe(this, Observer {
            // The avatar upload passes an empty tag, since it has no text field of its own.
            renderResult(it, "", R.string.fotograf_yuklendi)
        })
    }

    /**
     * Creates avatar_camera.jpg as the capture target and remembers it before starting the camera;
     * if no URI can be made, nothing happens.
     */
    private fun startCamera() {
        val context = context ?: return
        val fileName = "avatar_camera.jpg"
        getPictureUri(context, fileName, true, logger)?.let { uri ->
            cameraFile = getPictureFile(context, fileName)
            // cameraFile is kept because the camera branch in onActivityResult reads the photo
            // from it and ignores the result intent.
            startImageCapture(uri = uri, fragment = this)
        }
    }

    /**
     * Only OK results for the two image requests go on; other results, and calls while detached,
     * are ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val context = context ?: return
        if (resultCode != Activity.RESULT_OK) return
        // 1103 and 1104 are the request codes of startImageCapture and startImagePicker
        val bitmap = when (requestCode) {
            1103 -> cameraFile?.let { loadSampledBitmap(it.path, AVATAR_SIZE_PX, logger) }
            // The gallery choice arrives as a content URI in the result intent's data.
            1104 -> data?.data?.let { loadBitmapFromUri(context, it, AVATAR_SIZE_PX, logger) }
            else -> return
        }
        // A null bitmap, whether from no file, no URI or a loader returning null, shows the
        // generic error.
        if (bitmap == null) {
            showMessage(getString(R.string.error), false)
        } else {
            uploadAvatar(bitmap)
        }
    }

    /**
     * Writes the bitmap into avatar_upload.jpg and then uploads that file; if either the file or
     * the save yields null, the error is shown instead.
     */
    private fun uploadAvatar(bitmap: Bitmap) {
        val file = getPictureFile(context!!, "avatar_upload.jpg")?.let { saveBitmapToFile(bitmap, it, 90, logger) }
        if (file == null) {
            showMessage(getString(R.string.error), false)
        } else {
            // The new image is shown before the upload completes, so the avatar changes even if
            // the upload later fails.
            image_avatar.setImageBitmap(bitmap)
            profileViewModel.uploadAvatar(file)
        }
    }

    /**
     * Loading shows the progress bar and locks the buttons; any other state unlocks them and shows
     * a green message on success or a red one on error.
     */
    private fun <T> renderResult(result: UIResultState<T>, fieldTag: String, successMessage: Int) {
        // While any operation is loading, both save buttons and the avatar click are disabled.
        val loading = result is UIResultState.Loading
        if (loading) progress_loading.show() else progress_loading.hide()
        button_rumuz_kaydet.isEnabled = !loading
        button_referans_kaydet.isEnabled = !loading
        image_avatar.isEnabled = !loading
        // Empty is treated as a failure and shows the generic error.
        when (result) {
            is UIResultState.Success -> showMessage(getString(successMessage), true)
            is UIResultState.Empty -> showMessage(getString(R.string.error), false)
            is UIResultState.Error -> showMessage(errorText(result.throwable, fieldTag), false)
            is UIResultState.Loading -> {}
        }
    }

    /**
     * Picks the most specific text available: the field's validation message by fieldTag, a
     * non-blank API message, the exception's string resource, and otherwise the generic error. An
     * InvalidArgumentException with no entry for fieldTag falls back to the invalid-argument text.
     */
    private fun errorText(throwable: Throwable?, fieldTag: String): String {
        val context = context!!
        return when (throwable) {
            is InvalidArgumentException -> throwable.argumentValidationResponseMap[fieldTag]
                ?.buildText(context)
                ?: getString(R.string.invalid_argument_exception)
            is ApiErrorException -> throwable.apiErrorModel.message.takeIf { it.isNotBlank() }
                ?: getString(R.string.api_error_exception)
            is ErrorResourceException -> (throwable.errorStringResource as? Int)
                ?.let { stringResource(it).resolve(context) }
                ?: getString(R.string.error)
            else -> getString(R.string.error)
        }
    }

    /**
     * Green means success and red means failure; nothing is shown if the fragment has no context,
     * and view!! requires the view to still exist.
     */
    private fun showMessage(message: String, success: Boolean) {
        val context = context ?: return
        Snackbar.make(view!!, message, Snackbar.LENGTH_LONG)
            .setSnackbarBackgroundColor(ContextCompat.getColor(context, if (success) R.color.text_green else R.color.saturated_red))
            .show()
    }

    /**
     * Dismisses the dialog so it does not outlive the fragment, without building one just to close
     * it.
     */
    override fun onDestroy() {
        super.onDestroy()
        disposables.clear()
        if (imagePickerDialogLazy.isInitialized()) imagePickerDialog.dismiss()
    }

    /**
     * Both this and onSelected set the status bar, so it is styled before the fragment shows and
     * again when it is selected.
     */
    override fun onBeforeShow() {
        super.onBeforeShow()
        updateStatusBar()
    }

    override fun onSelected() {
        super.onSelected()
        updateStatusBar()
        // The screen is tracked on selection, with the same text as EDIT_PROFILE_SCREEN_NAME
        // written as a literal.
        activity?.let { logger.trackScreen(it, "Edit Profile Screen") }
    }

    /**
     * From API 23 it sets a light gray bar with the light-status-bar flag. Before that it sets
     * another color, and setStatusBarColor leaves the flags unchanged.
     */
    private fun updateStatusBar() {
        context?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity?.setStatusBarColor(ContextCompat.getColor(it, R.color.gray_light), true)
            } else {
                activity?.setStatusBarColor(ContextCompat.getColor(it, R.color.secondaryColor))
            }
        }
    }

    companion object {
        /**
         * The size in pixels passed to both bitmap loaders.
         */
        private const val AVATAR_SIZE_PX = 512
    }
}
