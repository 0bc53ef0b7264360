package cn.valtafen.verify;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import teacherservice.TeacherService;

/** A tablet already paired with the teacher service stand-in (device "tablet-1", a credential). */
public abstract class PairedTest {
    protected TeacherService teacher;
    protected final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("verify", Context.MODE_PRIVATE);

    @Before public void paired() throws Exception {
        teacher = TeacherService.running("10.77.0.1");
        // commit writes synchronously, so the values are stored before any test starts the app.
        prefs.edit().putString("deviceId", "tablet-1").putString("address", teacher.address())
                .putString("code", teacher.pair("tablet-1", false)).putString("trustedServer", teacher.serverId).commit();
    }

    @After public void stop() { Host.closeAll(); teacher.stop(); }
}
