/*
 * Helpers that place fragments in a container view. replaceFragment swaps the container's content
 * for one fragment. switchFragment keeps fragments alive and toggles which one is visible, finding
 * them again by a tag equal to their simple class name. The class-based overloads build the
 * fragment with its no-argument constructor and attach the bundle as arguments before committing.
 */
package com.prilatec.tcb.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

public class FragmentUtils {     
    private FragmentUtils() {
    } 
    public static Fragment replaceFragment(FragmentManager fragmentManager,int containId,Class<? extends Fragment> cls,Bundle bundle){
        return replaceFragment(fragmentManager, containId, cls, bundle, false);
    }
    public static Fragment replaceFragment(FragmentManager fragmentManager,int containId, Fragment fragment) {
        return replaceFragment(fragmentManager, containId, fragment, false);
    }
    /**
     * If construction fails, the exception is only printed and null is returned with no
     * transaction. A non-empty bundle is merged into existing arguments or else becomes the
     * arguments; an empty or null bundle is ignored.
     */
    public static Fragment replaceFragment(FragmentManager fragmentManager,int containId, Class<? extends Fragment> cls, Bundle bundle, boolean sync) {
        Fragment fragment = null;
        try {
            fragment = cls.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (fragment != null && bundle != null && bundle.isEmpty() == false) {
            Bundle args = fragment.getArguments();
            if (args != null) {
                args.putAll(bundle);
            } else {
                fragment.setArguments(bundle);
            }
        }
        return fragment != null ? replaceFragment(fragmentManager, containId, fragment, sync) : null;
    }
    
    /**
     * fragment must be non-null, because its class name is read first and becomes the tag that
     * switchFragment looks up. When sync is true the change goes on the back stack, so Back undoes
     * it. commitAllowingStateLoss does not throw after the host state is saved, but such a change
     * can be lost if the activity is recreated.
     */
    public static Fragment replaceFragment(FragmentManager fragmentManager,int containId, Fragment fragment, boolean sync) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        String simpleName = fragment.getClass().getSimpleName();
        if (fragment != null) {
            fragmentTransaction.replace(containId, fragment, simpleName);
        }
        if (sync) {
            fragmentTransaction.addToBackStack(null);
        }      
        fragmentTransaction.commitAllowingStateLoss();
		return fragment;
    }

    public static Fragment switchFragment(FragmentManager fragmentManager,int containId,
            Fragment oldFragment, Class<? extends Fragment> newFragmentClass, Bundle bundle) {
        return switchFragment(fragmentManager, containId, oldFragment, newFragmentClass, bundle, false);
    }

    public static Fragment switchFragment(FragmentManager fragmentManager,int containId,
    		Fragment oldFragment,
            Class<? extends Fragment> newFragmentClass, Bundle bundle, boolean sync) 
    {
    	Fragment newFragment = null;
        FragmentTransaction ft = fragmentManager.beginTransaction();;
        String simpleName = newFragmentClass.getSimpleName();
        // Lookup uses only the simple class name, so two fragment classes with the same simple
        // name in different packages are treated as one.
        newFragment = fragmentManager.findFragmentByTag(simpleName);

        // An existing fragment is hidden or shown rather than removed, so its instance and view
        // survive the switch. If it is already the old fragment, no transaction runs, and the
        // bundle is merged only when the fragment already has arguments.
        if (newFragment != null) {
        	if(newFragment != oldFragment){
        		if (oldFragment != null) ft.hide(oldFragment);
        		ft.show(newFragment);
        		if (sync) {
        			ft.addToBackStack(null);
        		}
        		ft.commitAllowingStateLoss();
        	}else{
        		Bundle args = newFragment.getArguments();
        		if (args != null && bundle != null) {
        			args.putAll(bundle);
        		}
        	}
        } else { // 不存在 创建并提交
            try {
            	newFragment = newFragmentClass.newInstance();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            if (newFragment != null && bundle != null && bundle.isEmpty() == false) {
                Bundle args = newFragment.getArguments();
                if (args != null) {
                    args.putAll(bundle);
                } else {
                    newFragment.setArguments(bundle);
                }
            }
            if (oldFragment != null) ft.hide(oldFragment);
            ft.add(containId, newFragment, simpleName);

            if (sync) {
                ft.addToBackStack(null);
            }
            ft.commitAllowingStateLoss();
        }

		return newFragment;
    }


   
}
