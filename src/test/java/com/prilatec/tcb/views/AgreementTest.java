/*
 * Checks that the agreement links open their pages in WebActivity. On the login and register
 * screens each title is a ClickableSpan inside the tv_allow text, and the two screens load from
 * different base addresses. On the personal tab the three rows open the same titles from a third
 * base. Each opened page must show the matching title and load the expected URL, then close from
 * its back icon.
 */
package com.prilatec.tcb.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.prilatec.tcb.AppTest;
import com.prilatec.tcb.R;

import org.junit.Test;

public class AgreementTest extends AppTest {
    /**
     * Also the span texts searched in tv_allow; indexes match the page arrays in readLinks and the
     * rows in the test.
     */
    static final String[] TITLES = {"用户服务协议", "隐私政策", "第三方信息共享清单"};

    /**
     * Runs the click, builds the WebActivity it started, checks title and last loaded URL, then
     * taps the back icon and expects the page to finish.
     */
    static void read(Activity from, Runnable click, String title, String url) {
        click.run();
        WebActivity web = follow(from, WebActivity.class);
        assertEquals(title, ((TextView) web.findViewById(R.id.tv_title)).getText().toString());
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl());
        web.findViewById(R.id.iv_lefttop).performClick();
        assertTrue(web.isFinishing());
    }

    static void readLinks(Activity from, String base) {
        TextView allow = from.findViewById(R.id.tv_allow);
        Spanned text = (Spanned) allow.getText();
        String[] pages = {"UserServiceAgreement", "PrivacyPolicy", "InformationSharingChecklist"};
        for (int i = 0; i < pages.length; i++) {
            // Looks for spans over the title's first character only; exactly one clickable span
            // must cover it.
            ClickableSpan[] at = text.getSpans(text.toString().indexOf(TITLES[i]), text.toString().indexOf(TITLES[i]) + 1, ClickableSpan.class);
            assertEquals(1, at.length);
            // The span is clicked directly with the TextView, as a tap on that text would do.
            read(from, () -> at[0].onClick(allow), TITLES[i], base + pages[i] + ".html");
        }
    }

    @Test
    public void linksOnLoginRegisterAndPersonalOpenTheirPages() {
        LoginActivity login = start(LoginActivity.class);
        readLinks(login, "https://docs.example/agreements/");
        login.findViewById(R.id.btn_register).performClick();
        // The register screen, reached from the login button, carries the same three links from
        // another base address.
        readLinks(follow(login, RegistActivity.class), "https://files.example/docs/");

        loginAs("13800000001", "123456", 1);
        MainActivity main = start(MainActivity.class);
        View tab = PersonalInfoTest.personalTab(main);
        int[] rows = {R.id.ll_user, R.id.ll_privacypolicy, R.id.ll_share};
        String[] pages = {"CargoGOUserServiceAgreement", "CargoGoPrivacyPolicy", "CargoGoInformationSharingChecklist"};
        for (int i = 0; i < rows.length; i++) {
            View row = tab.findViewById(rows[i]);
            // The personal rows use page names of their own under the third base, with the same
            // three titles.
            read(main, row::performClick, TITLES[i], "https://files.example/cargogofile/" + pages[i] + ".html");
        }
    }
}
