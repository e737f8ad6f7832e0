/*
 * Checks that the local HTTP API test screen fills its response box when a signed-in cloud user
 * presses the owned-datasets button. The main looper is idled after setup and again after the
 * click, so the request's reply can arrive.
 */
package com.galdador.cloudmediacorelib.test;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.EditText;

import com.galdador.c5photo.R;
import com.galdador.c5photo.testutil.CloudPcFixtures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local HTTP API test screen shows each request's answer. */
@RunWith(RobolectricTestRunner.class)
public class CcdHttpApiTestActivityTest {

    @Test
    public void theOwnedDatasetsAnswerReplacesTheProcessingText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudPcFixtures.signIn(app);
        CcdHttpApiTestActivity screen = Robolectric.buildActivity(CcdHttpApiTestActivity.class).setup().get();
        CloudPcFixtures.idle(20);

        screen.findViewById(R.id.button_owndataset).performClick();
        CloudPcFixtures.idle(5);
        String response = ((EditText) screen.findViewById(R.id.textbox_response)).getText().toString();
        // The response text is the failure message, so a failed run shows what actually came back.
        assertTrue(response, response.contains("datasets"));
    }
}
