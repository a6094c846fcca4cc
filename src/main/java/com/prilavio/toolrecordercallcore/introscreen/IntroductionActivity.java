/*
 * Hosts the intro pager, its Next button and the status bar color, and implements the listener
 * interfaces that the pages and the manager call. onCreate builds the manager and then the
 * adapter; when the manager calls setup after building the first page, the page change listener
 * and the button are attached. Two flags, permissionRequested and returnedFromSettings, let
 * onPause tell a planned trip out of the app from simply leaving it; in the second case the intro
 * is finished.
 */
package com.prilavio.toolrecordercallcore.introscreen;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.R;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;

import com.prilavio.toolrecordercallcore.LayoutResolver;
import com.prilavio.toolrecordercallcore.PermissionUtils;
import com.prilavio.toolrecordercallcore.ProInstallMarker;
import com.prilavio.toolrecordercallcore.SettingsUtil;
import com.prilavio.toolrecordercallcore.preferences.RestoreDialogs.RestoreListener;

public class IntroductionActivity extends AppCompatActivity implements RestoreListener, IntroPage.PageRefreshListener, IntroPage.LeaveListener, IntroPage.PageReturnListener, IntroPage.PageSetupListener  {

    private ImageView logoView = null;
    private Button nextButton = null;
    public IntroPageManager introManager = null;
    CustomViewPager viewPager;
    private IntroPagerAdapter pagerAdapter;
    boolean permissionRequested = false;
    boolean returnedFromSettings = false;
    /**
     * Taken from the launch intent and passed to the manager as its flag; 0 is the full first-run
     * sequence.
     */
    int introSetType = 0;

    final void setStatusBarColor(int colorResId) {
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.addFlags(Integer.MIN_VALUE);
            window.setStatusBarColor(this.getResources().getColor(colorResId));
        }
    }

    /**
     * The page at pageNumber must already be built, since getPage returns null otherwise.
     */
    final void updateButton(int pageNumber) {
        IntroPage page = this.introManager.getPage(pageNumber);
        Button button = this.nextButton;
        if(button != null) {
            button.setTextColor(this.getResources().getColor(page.getTitleRes()));
            button.setText(page.getButtonLabel());
            button.setEnabled(page.isNavigable());
        }

    }

    /**
     * Starts from the page's own direction: page 0 locks swiping, and on later pages whether the
     * previous page is done decides which directions survive.
     */
    final void updatePageDirection(int pageNumber) {
        if(introManager != null) {
            IntroPage page = this.introManager.getPage(pageNumber);
            if (page != null) {

                CustomViewPager.SwipeDirection direction = page.getDirection();
                if (direction == null) {
                    viewPager.setDirection(CustomViewPager.SwipeDirection.ALL);
                } else if (pageNumber == 0) {
                    viewPager.setDirection(CustomViewPager.SwipeDirection.NONE);
                } else if (introManager.getPage(pageNumber - 1).isDone()) {
                    // Previous page done: NONE and LEFT become LEFT, while RIGHT and ALL open
                    // fully as ALL.
                    switch (direction) {
                        case NONE:
                        case LEFT:
                            viewPager.setDirection(CustomViewPager.SwipeDirection.LEFT);
                            break;
                        case RIGHT:
                        case ALL:
                            viewPager.setDirection(CustomViewPager.SwipeDirection.ALL);
                            break;
                    }
                } else {
                    // Previous page not done: NONE and LEFT lock fully, while RIGHT and ALL narrow
                    // to RIGHT; e.g. a page built with ALL after an unfinished page gets RIGHT.
                    switch (direction) {
                        case NONE:
                        case LEFT:
                            viewPager.setDirection(CustomViewPager.SwipeDirection.NONE);
                            break;
                        case RIGHT:
                        case ALL:
                            viewPager.setDirection(CustomViewPager.SwipeDirection.RIGHT);
                            break;
                    }
                }
                return;
            }
        }
        // Reached when there is no manager or no page at that position, so swiping is left open.
        viewPager.setDirection(CustomViewPager.SwipeDirection.ALL);
    }


    public void goToNextPage(int currentPageNumber) {
        int nextPageNumber = currentPageNumber + 1;
        // Bounded by the loaded layout count, so on the last page nothing moves.
        if(nextPageNumber < this.introManager.getPageCount()) {
            this.viewPager.setCurrentItem(nextPageNumber);
        }
    }

    public void goToPreviousPage(int currentPageNumber) {
        int previousPageNumber = currentPageNumber - 1;
        // Never steps back onto the agreement page; e.g. with the agreement at 0, Back on page 1
        // computes 0, which is not greater than 0, so nothing moves. When the agreement page is
        // absent the bound is -1 and page 0 is reachable.
        if(previousPageNumber > this.introManager.indexOfPageType(LayoutResolver.LayoutKey.USER_AGREEMENT_INTRO)) {
            this.viewPager.setCurrentItem(previousPageNumber);
        }
    }

    @Override
    public void onLeaving() {
        // Marks that a page is sending the user elsewhere, so the next onPause keeps the intro
        // open.
        this.permissionRequested = true;
    }

    @Override
    public void onRestoreRequested() {
        // Acts only in the full sequence while the restore page is showing.
        if(this.viewPager != null && this.introSetType == 0 && this.viewPager.getCurrentItem() == this.introManager.indexOfPageType(LayoutResolver.LayoutKey.RESTORE_RECORDING_LIST_INTRO)) {
            if(this.introManager != null && this.introManager.getRestorePage() != null) {
                this.introManager.getRestorePage().disableRestoreButton();
                SettingsUtil.writeBooleanPref(this, "restore_button_disable", true);
            }

            this.updateButton(this.introManager.indexOfPageType(LayoutResolver.LayoutKey.RESTORE_RECORDING_LIST_INTRO));
        }

    }

    @Override
    public void refresh() {
        this.updatePageDirection(this.viewPager.getCurrentItem());
    }

    @Override
    public void onReturned() {
        // Consumed by onPause, which resets it once instead of finishing.
        this.returnedFromSettings = true;
    }

    @Override
    public void onBackPressed() {
        int currentPageNumber = this.viewPager.getCurrentItem();
        // Back steps within the pager up to the THEME_INTRO page. When that page is absent,
        // indexOf gives -1 and Back leaves.
        if(currentPageNumber <= this.introManager.indexOfPageType(LayoutResolver.LayoutKey.THEME_INTRO)) {
            this.goToPreviousPage(currentPageNumber);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager's static callback would otherwise keep this activity after it is gone.
        if (IntroPageManager.activityCallback == this) {
            IntroPageManager.activityCallback = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        this.introSetType = intent.getIntExtra("intro_set_type", 0);
        // The theme is applied before setContentView so the inflated layout picks it up.
        SettingsUtil.applyTheme(this);
        this.setStatusBarColor(R.color.material_grey_50);
        this.setContentView(com.prilavio.toolrecordercall.R.layout.intro_activity);
        this.introManager = new IntroPageManager(this, this.introSetType);
        if(this.introSetType != 0) {
            this.setStatusBarColor(com.prilavio.toolrecordercall.R.color.intro_status_bar);
        }

        this.viewPager = (CustomViewPager)this.findViewById(com.prilavio.toolrecordercall.R.id.view_pager);
        // The adapter reads introManager's layout ids, so the manager must be created above first.
        this.pagerAdapter = new IntroPagerAdapter(this);
        this.viewPager.setAdapter(this.pagerAdapter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(this.introSetType == 0) {
            // In the full sequence, leaving the app from any page after the agreement page ends
            // the intro unless a permission request is pending or the user is coming back from
            // settings; the settings flag is spent once. E.g. pressing Home on the theme page with
            // neither flag set finishes the activity.
            if(this.viewPager.getCurrentItem() > this.introManager.indexOfPageType(LayoutResolver.LayoutKey.USER_AGREEMENT_INTRO) && !this.permissionRequested) {
                if(!this.returnedFromSettings) {
                    this.finish();
                } else {
                    this.returnedFromSettings = false;
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request code 45, once the recording permissions apart from contacts are held, the
        // marker file is ensured.
        if(requestCode == 45 && PermissionUtils.hasRecordingPermissionsNoContacts(this)) {
            new ProInstallMarker(this).ensureMarkerFile();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // On return to the permissions page, its button and state are refreshed from the current
        // grants, and the pending-request flag is cleared.
        if(this.viewPager != null && this.introSetType == 0 && this.viewPager.getCurrentItem() == this.introManager.indexOfPageType(LayoutResolver.LayoutKey.PERMISSIONS_INTRO)) {
            if(this.introManager != null && this.introManager.getPermissionsPage() != null) {
                this.introManager.getPermissionsPage().updateButtonState();
                this.introManager.getPermissionsPage().refreshState();
            }

            this.updateButton(this.introManager.indexOfPageType(LayoutResolver.LayoutKey.PERMISSIONS_INTRO));

            this.permissionRequested = false;
        }

    }

    /**
     * Called by the manager right after the first page is built, so page 0 exists when
     * updateButton(0) reads it.
     */
    @Override
    public void setup() {
        IntroPageChangeListener pageChangeListener = new IntroPageChangeListener(this);
        this.viewPager.addOnPageChangeListener(pageChangeListener);
        this.nextButton = (Button)this.findViewById(com.prilavio.toolrecordercall.R.id.btn_next);
        this.nextButton.setOnClickListener(new NextButtonClickListener(this));
        this.updateButton(0);
    }
}
