/*
 * Container fragment that picks which child fills chatFragmentHolder from the signed-in user's
 * state. At create time and on every user change from the account manager, it updates the balance
 * shown by MainActivity. It then treats the user as ready for chat only if registered and if every
 * extra parameter's classification_id matches a question stored locally by server key.
 * replaceChildFragment then shows ChatFragment for a ready user and the configured initial
 * fragment otherwise.
 */
package com.altadex.bantz.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.altadex.bantz.AppCfg;
import com.altadex.bantz.MainActivity;
import com.altadex.bantz.R;
import com.altadex.bantz.data.DataController;
import com.altadex.bantz.data.OnboardingQuestion;
import com.fenvevel.AccountManager;
import com.fenvevel.KES;
import com.fenvevel.model.FormTag;
import com.fenvevel.model.User;

public class ChatParentFragment extends BaseFragment {
    public final static String FRAGMENT_TAG = "ChatParentFragment";

    MainActivity mainActivity;
    /**
     * Held from onCreate to onDestroy so the user-change handler can look questions up by server
     * key.
     */
    DataController dataController;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mainActivity = (MainActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mainActivity = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataController = DataController.getInstance(getContext());
        KES.shared().getAccountManager().registerListener(accountListener);
        // Called directly once so the child is chosen from the current user at once, without
        // waiting for a change event. onAttach runs before onCreate, so mainActivity is already
        // set when this call reaches setBalance.
        accountListener.onUserChanged(KES.shared().getAccountManager().getUser());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dataController = null;
        KES.shared().getAccountManager().unRegisterListener(accountListener);
    }

    AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onLoggingIn() {}

        @Override
        public void onLoginFail(Exception exception) {}

        @Override
        public void onPasswordChange(boolean success, Exception exception) {}

        @Override
        public void onPasswordReset(boolean success, Exception exception) {}

        @Override
        public void onUserChanged(User user) {
            mainActivity.setBalance(user);
            // An unregistered user goes straight to the initial fragment; the question lookup only
            // runs for registered users.
            boolean registered = user.isRegistered();
            if (registered){
                FormTag[] qs = user.extra_parameters;
                // A null or empty parameter array leaves a registered user ready for chat.
                if (qs != null) {
                    for (int i = 0; i < qs.length; i++) {
                        FormTag ft = qs[i];
                        // The server key is the decimal text of classification_id. Example: ids 3
                        // and 7 where only "3" is stored; the lookup for "7" returns null,
                        // registered becomes false and the loop stops.
                        OnboardingQuestion dbq = dataController.getQuestionByServerKey(Integer.toString(ft.classification_id));
                        if (dbq == null) {
                            registered = false;
                            break;
                        }
                    }
                }
            }

            replaceChildFragment(registered);
        }

        @Override
        public void onInsufficientCredit() {

        }

        @Override
        public void onFormTags(FormTag[] tags, Exception e, boolean put) {
        }
    };

    /**
     * true shows ChatFragment; false shows AppCfg.chatInitFragment. The child is replaced only
     * when the current one is the wrong kind, so repeated user updates do not recreate it. A user
     * change may arrive after the state was saved; the next onCreate chooses the child again.
     */
    private void replaceChildFragment(boolean chatFragment){
        Fragment f = getChildFragmentManager().findFragmentById(R.id.chatFragmentHolder);
        if (!chatFragment){
            // Compared by exact class, so even a subclass of the configured class counts as the
            // wrong kind and gets replaced.
            if (f == null || f.getClass() != AppCfg.chatInitFragment){
                try {
                    // Reflection needs an accessible no-argument constructor. If creation fails,
                    // the stack trace is printed and the holder keeps whatever child it had, or
                    // stays empty.
                    getChildFragmentManager().beginTransaction().replace(R.id.chatFragmentHolder, (Fragment)AppCfg.chatInitFragment.newInstance()).commitAllowingStateLoss();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }else if (f == null || !(f instanceof ChatFragment)){
            // The tag lets the chat child be found by name as well as by container id.
            getChildFragmentManager().beginTransaction().replace(R.id.chatFragmentHolder, new ChatFragment(), "ChatFragment").commitAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chatparent, container, false);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    @Override
    public String getTitle(Context context) {
        return "Chat";
    }
}
