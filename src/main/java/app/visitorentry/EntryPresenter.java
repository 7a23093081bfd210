/*
 * Presenter contract for the visitor entry screen: start, stop and submit a check-in.
 */
package app.visitorentry;

import base.BasePresenter;

public interface EntryPresenter extends BasePresenter {

    void start();

    void stop();

    void checkin();

}
