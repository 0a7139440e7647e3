package com.collection.audio.client;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import cn.jpush.android.api.JPushInterface;

/**
 * The start command: boots the app under Robolectric and reads commands from standard input, one a
 * line, until end of input. `Service action [json-args]` is handed to Cordova as the page's bridge
 * hands it; `@...` lines are what a person or the device does outside the page. Every result and
 * every started activity is printed on one line as it arrives.
 */
public class Console {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Session {

        @Test
        public void run() throws Exception {
            AppBridge app = AppBridge.start();
            app.onLine = System.out::println;
            System.out.println("ready");
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                try {
                    command(app, line);
                } catch (Exception e) {
                    System.out.println("error " + e);
                }
                app.drain();
            }
        }
    }

    static void command(AppBridge app, String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "@wait":
                app.await(Long.parseLong(words[1]));
                break;
            case "@grant":
                app.grant(line.substring(7).trim().split("\\s+"));
                break;
            case "@network":
                app.network(words[1]);
                break;
            case "@pick":
                app.pick(line.substring(5).trim().split("\\s+"));
                break;
            case "@cancel":
                app.cancelPick();
                break;
            case "@result":
                String[] result = line.split("\\s+");
                app.result(Integer.parseInt(result[1]), Integer.parseInt(result[2]), result.length > 3 ? result[3] : null);
                break;
            case "@push":
                // A push message arrives: the push SDK broadcasts it to the app.
                Intent push = new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).setPackage(app.activity.getPackageName());
                app.activity.sendBroadcast(push.putExtra(JPushInterface.EXTRA_MESSAGE, line.substring(5).trim()));
                break;
            case "@task":
                // @task <taskId> <package> <short|long> <sentence>|<sentence>...: offline task data on the server
                String[] task = line.split("\\s+", 5);
                StubServer.offlineTask(Integer.parseInt(task[1]), Integer.parseInt(task[2]), "long".equals(task[3]), task[4].split("\\|"));
                break;
            case "@mic":
                Microphone.play(words[1]);
                break;
            default:
                if (words[0].startsWith("@") || words.length < 2) {
                    System.out.println("error unknown command: " + line);
                } else {
                    app.exec(words[0], words[1], words.length > 2 ? words[2] : "[]");
                }
        }
    }
}
