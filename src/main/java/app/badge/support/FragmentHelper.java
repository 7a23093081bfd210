/*
 * Wraps fragment transactions in static helpers that add, remove or replace a fragment. Each main
 * helper checks that the manager and fragment are non-null, begins one transaction, applies a
 * single operation and commits it. The addFragment and replaceFragmentWithSlide overloads only
 * forward a null tag. Replacement can carry slide animations, chosen from the direction argument.
 */
package app.badge.support;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanvinor.virtualbadge.R;

public class FragmentHelper {

    public enum SlideDirection { SLIDE_DIRECTION_UP, SLIDE_DIRECTION_DOWN, SLIDE_DIRECTION_LEFT, SLIDE_DIRECTION_RIGHT }

    /**
     * The tag may be null, which adds the fragment untagged. commit() schedules the transaction on
     * the manager rather than running it before this method returns.
     */
    public static void addFragmentWithTag(FragmentManager fragmentManager, Fragment fragment, int containerId, String tag){
        Preconditions.checkNotNull(fragmentManager, "fragmentManager cannot be null");
        Preconditions.checkNotNull(fragment, "fragment cannot be null");
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(containerId, fragment, tag);
        fragmentTransaction.commit();
    }

    public static void removeFragment(FragmentManager fragmentManager, Fragment fragment) {
        Preconditions.checkNotNull(fragmentManager, "fragmentManager cannot be null");
        Preconditions.checkNotNull(fragment, "fragment cannot be null");
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.remove(fragment);
        fragmentTransaction.commit();
    }

    public static void replaceFragmentWithAnimation(FragmentManager fragmentManager, Fragment fragment, int containerId, String tag, SlideDirection direction){
        Preconditions.checkNotNull(fragmentManager, "fragmentManager cannot be null");
        Preconditions.checkNotNull(fragment, "fragment cannot be null");
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Only DOWN and UP set custom animations; LEFT, RIGHT and default add none, so the replace
        // runs with the default transition. The animations are set before replace() because they
        // apply only to operations added after them. A null direction throws NullPointerException
        // here, after both null checks have passed.
        switch (direction){
            case SLIDE_DIRECTION_DOWN:
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_down, R.anim.slide_out_down);
                break;
            case SLIDE_DIRECTION_UP:
                fragmentTransaction.setCustomAnimations(R.anim.slide_in_up, R.anim.slide_out_up);
                break;
            case SLIDE_DIRECTION_LEFT:
                break;
            case SLIDE_DIRECTION_RIGHT:
                break;
            default:
                break;
        }
        fragmentTransaction.replace(containerId, fragment, tag);
        fragmentTransaction.commit();
    }

    /**
     * Forwards a null tag, so the added fragment cannot be found later by tag.
     */
    public static void addFragment(FragmentManager fragmentManager, Fragment fragment, int containerId){
        addFragmentWithTag(fragmentManager, fragment, containerId, null);
    }

    public static void replaceFragmentWithSlide(FragmentManager fragmentManager, Fragment fragment, int containerId, SlideDirection direction){
        replaceFragmentWithAnimation(fragmentManager, fragment, containerId, null, direction);
    }

}
