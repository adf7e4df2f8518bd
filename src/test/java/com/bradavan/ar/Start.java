package com.bradavan.ar;

import com.bradavan.ar.recognition.RecognitionActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: launches RecognitionActivity, the manifest's launcher, under Robolectric (the Android
 * host here) with the shipped engine stand-in, and prints what it does. The stand-in refuses the
 * licence, so the activity finishes: that is the expected start.
 * Run it with: mvn -q test-compile exec:exec
 */
public class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @Test
        public void launch() {
            System.out.println("Launching " + RecognitionActivity.class.getName());
            ActivityController<RecognitionActivity> controller = Robolectric.buildActivity(RecognitionActivity.class).setup();
            RecognitionActivity activity = controller.get();
            System.out.println("Activity created; recognition fragment attached: "
                    + (activity.getFragmentManager().findFragmentById(R.id.fragment) != null));
            if (activity.isFinishing())
                System.out.println("Licence refused by the engine: the activity finishes.");
            else
                System.out.println("Licence accepted: the activity keeps running.");
            controller.pause().stop().destroy();
        }
    }
}
