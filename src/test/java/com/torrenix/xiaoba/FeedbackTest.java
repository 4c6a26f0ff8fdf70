package com.torrenix.xiaoba;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that every row of a list is laid out. */
@Config(qualifiers = "h1600dp")
public class FeedbackTest extends AppTestBase {

    /** Job 20: empty text is refused with a toast; text goes to FeedBack.py, a toast thanks, the screen closes. */
    @Test
    public void sendsFeedbackAndRefusesEmptyText() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SettingActivity settings = SettingTest.openSettings(main, 4);
        ((RecyclerView) settings.findViewById(R.id.setting_main_list)).getChildAt(2).performClick();
        FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();

        feedback.findViewById(R.id.feedback_submit_btn).performClick();
        idle();
        assertEquals("请输入您的意见或建议", ShadowToast.getTextOfLatestToast());
        assertFalse(feedback.isFinishing());

        ((EditText) feedback.findViewById(R.id.feedback_content)).setText("希望能给喵咪加生日提醒");
        feedback.findViewById(R.id.feedback_submit_btn).performClick();
        waitUntil(feedback::isFinishing);
        assertEquals("发送成功。感谢您的反馈！", ShadowToast.getTextOfLatestToast());
    }
}
