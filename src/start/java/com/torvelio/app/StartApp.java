package com.torvelio.app;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app under Robolectric and hands its bridge the calls in the file named by
 * -Dcalls, one JSON call a line ({"pluginId","methodName","options"}, or {"waitMs": N} to let
 * N ms of the app's time pass), printing every answer and event sent back to JS.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        AppHost host = new AppHost();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSONObject step = new JSONObject(line);
            if (step.has("waitMs")) {
                host.advance(step.getLong("waitMs"));
            } else {
                host.call(step.getString("pluginId"), step.getString("methodName"),
                    step.optJSONObject("options") != null ? step.getJSONObject("options") : new JSONObject());
            }
            for (JSONObject message : host.unread()) System.out.println(message);
        }
    }
}
