package com.prilavio.toolrecordercallcore;

/**
 * Shows ContactFragment.NoContactPhoneDialog for a picked contact without a phone number.
 */
class ShowNoPhoneDialogRunnable implements Runnable {
    final ContactFragment fragment;

    ShowNoPhoneDialogRunnable(ContactFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.getFragmentManager() == null) return;
        new ContactFragment.NoContactPhoneDialog().show(fragment.getFragmentManager(), "no_phone_number");
    }
}
