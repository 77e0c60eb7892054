/*
 * Hosts the main screen: a bottom app bar with two tabs managed by FragNavController, and a search
 * button that leads from a storage permission check to a gallery-or-camera chooser. The picked or
 * captured image path goes to MainPresenter, which normalizes and uploads it, then calls back
 * through the IMainView methods to push a result screen or a face-selection screen. The photo URI
 * that the presenter sets is kept here, because the face-selection screen needs it together with
 * the server response.
 */
package ru.pelvonor.findclone.presentation

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.StrictMode
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.view.Menu
import android.view.MenuItem
import android.view.View

import com.ncapdevi.fragnav.FragNavController

import kotlinx.android.synthetic.main.activity_main.*

import ru.pelvonor.findclone.R
import ru.pelvonor.findclone.data.model.ResultResponse
import ru.pelvonor.findclone.presentation.about.AboutFragment
import ru.pelvonor.findclone.presentation.base.BaseActivity
import ru.pelvonor.findclone.presentation.base.BaseFragment
import ru.pelvonor.findclone.presentation.base.IBasePresenter
import ru.pelvonor.findclone.presentation.other.OtherFragment
import ru.pelvonor.findclone.presentation.result.ResultFragment
import ru.pelvonor.findclone.presentation.select_face.SelectFaceFragment
import ru.pelvonor.findclone.utils.CommonUtils
import ru.pelvonor.findclone.utils.PermissionHelper

class MainActivity : BaseActivity(),
    FragNavController.TransactionListener,
    FragNavController.RootFragmentListener,
    BaseFragment.FragmentNavigation,
    IMainView {

    /**
     * Created in onCreate; every push, replace, pop and tab switch goes through it.
     */
    lateinit var navController: FragNavController
    /**
     * Set by the presenter through setPhotoUri before the upload starts; stays null until a photo
     * has been normalized.
     */
    private var photoUri: Uri? = null

    private lateinit var presenter: IMainPresenter

    /**
     * Must equal the number of cases getRootFragment can build, which are indexes 0 and 1.
     */
    private val TAB_SIZE = 2
    private val START_POSITION = 1
    /**
     * Mirrors the tab the controller shows; it starts at 1 because the controller is initialized
     * on START_POSITION.
     */
    private var selectedTab = START_POSITION

    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult.
     */
    private val ACTION_SELECT_PHOTO = 1
    private val ACTION_REQUEST_CAMERA = 2
    private val PERMISSIONS_REQUEST = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(bottom_appbar)

        // The presenter keeps this activity as its view for progress, errors and navigation
        // callbacks.
        presenter = MainPresenter(this)

        navController = FragNavController(supportFragmentManager, R.id.container).apply {
            transactionListener = this@MainActivity
            rootFragmentListener = this@MainActivity
            // savedInstanceState is handed to the controller so it can restore its own state after
            // the activity is recreated.
            initialize(START_POSITION, savedInstanceState)
        }

        fab_search.setOnClickListener {
            requestPermission()
        }
    }

    /**
     * Hides or shows the bar and the search button together.
     */
    fun setBottomAppbarVisibility(isVisible: Boolean) {
        bottom_appbar.visibility = if (isVisible) View.VISIBLE else View.GONE
        if (isVisible) fab_search.show() else fab_search.hide()
    }

    override fun pushFragment(fragment: BaseFragment) {
        navController.pushFragment(fragment)
    }

    override fun replaceFragment(fragment: BaseFragment) {
        navController.replaceFragment(fragment)
    }

    override fun onFragmentTransaction(fragment: Fragment?, transactionType: FragNavController.TransactionType) {

    }

    override fun onTabTransaction(fragment: Fragment?, index: Int) {

    }

    override fun isRootFragment(): Boolean {
        return navController.isRootFragment
    }

    override fun getNumberOfRootFragments(): Int {
        return TAB_SIZE
    }

    override fun getRootFragment(index: Int): Fragment {
        return when (index) {
            0 -> AboutFragment()
            1 -> OtherFragment()
            else -> throw IllegalStateException("Undefined index value")
        }
    }

    /**
     * Pops only inside a tab's stack; at a tab's root, or when the pop does not happen, the
     * default handling runs and leaves the activity.
     */
    override fun onBackPressed() {
        if (!navController.isRootFragment) {
            if (navController.popFragment()) return
        }
        super.onBackPressed()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun getPresenter(): IBasePresenter? {
        return presenter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main_bottomappbar, menu)
        return true
    }

    /**
     * Example: starting on tab 1, choosing menu_about switches to tab 0 and records 0; choosing it
     * again clears tab 0's stack back to its root instead of switching.
     */
    override fun onOptionsItemSelected(item: MenuItem?) = when (item!!.itemId) {
        R.id.menu_about -> {
            // switch view only if this tab is not selected earlier
            if (selectedTab != 0) {
                navController.switchTab(0)
                selectedTab = 0
            } else {
                navController.clearStack()
            }
            true
        }
        R.id.menu_profile -> {
            // switch view only if this tab is not selected earlier
            if (selectedTab != 1) {
                navController.switchTab(1)
                selectedTab = 1
            } else {
                navController.clearStack()
            }
            true
        }
        android.R.id.home -> {
            onBackPressed()
            true
        }
        else -> true
    }

    /**
     * The chooser opens only when PermissionHelper reports the permission as held; the request
     * code is passed so that the user's answer can be matched in onRequestPermissionsResult.
     */
    private fun requestPermission() {
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (PermissionHelper(this).checkPermissions(permissions, PERMISSIONS_REQUEST)) {
            selectPhoto()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSIONS_REQUEST) {
            // Reads the user's answer instead of asking again, so a refusal ends here and the
            // chooser opens only if every permission was granted.
            if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) selectPhoto()
        }
    }

    private fun selectPhoto() {
        val builder = AlertDialog.Builder(this)
        // Item index 0 opens the gallery picker, index 1 opens the camera.
        builder.setItems(
            arrayOf("Выбрать из галереи", "Сфотографировать")
        ) { dialogInterface, i ->
            when (i) {
                0 -> {
                    val photoPickerIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                    startActivityForResult(photoPickerIntent, ACTION_SELECT_PHOTO)
                }
                1 -> try {
                    val f = CommonUtils.createTempFile()
                    // Only the path of the new temp file is handed to the camera app as its output
                    // location; the captured image is later read back through
                    // CommonUtils.getTempFile.
                    f.delete()
                    val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(f))
                    StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
                    startActivityForResult(intent, ACTION_REQUEST_CAMERA)
                } catch (e: Exception) {
                    // Any failure while preparing the file or starting the camera ends in an error
                    // message instead of a crash.
                    showError("Ошибка чтения памяти")
                }
            }
        }
        builder.show()
    }

    override fun goToResult(resultResponse: ResultResponse) {
        pushFragment(ResultFragment.newInstance(resultResponse))
    }

    override fun goToFaceSelect(resultResponse: ResultResponse) {
        // The presenter sets photoUri before it uploads, so the URI is normally present when a
        // response asks for face selection; without it only an error is shown.
        photoUri?.let {
            pushFragment(SelectFaceFragment.newInstance(resultResponse, it))
        } ?: run {
            showError("Фото не выбрано")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed picks are ignored without a message.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ACTION_SELECT_PHOTO) {
                // A null Intent or data URI is also skipped silently.
                data?.data?.let { selectedImage ->
                    val path = CommonUtils.getPathFromUri(this, selectedImage)
                    // getPathFromUri can return null for a URI it cannot map to a file path, so
                    // the user is asked to try another way.
                    if (path != null) {
                        presenter.normalizeImage(this, path)
                    } else {
                        showError("Файл не найден. Попробуйте выбрать фото другим способом.")
                    }
                }
            }
            if (requestCode == ACTION_REQUEST_CAMERA) {
                // No result data is read here; the image is expected at the temp file path that
                // was given as EXTRA_OUTPUT.
                presenter.normalizeImage(this, CommonUtils.getTempFile().absolutePath)
            }
        }
    }

    override fun setPhotoUri(uri: Uri) {
        photoUri = uri
    }
}
