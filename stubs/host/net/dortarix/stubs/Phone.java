// Stand-in for a phone, the README's start: runs PhoneSession (the app in Robolectric with the stand-ins),
// which reads commands from standard input.
package net.dortarix.stubs;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class Phone {
    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // pictures need Robolectric's native graphics, whose library here is built for x86_64 only
        String arch = System.getProperty("os.arch");
        if (arch.equals("amd64") || arch.equals("x86_64"))
            System.setProperty("robolectric.graphicsMode", System.getProperty("robolectric.graphicsMode", "NATIVE"));
        // the daemons end with the session, also on Ctrl-C
        Runtime.getRuntime().addShutdownHook(new Thread(() -> ProcessHandle.current().descendants().forEach(ProcessHandle::destroy)));
        Result result = JUnitCore.runClasses(PhoneSession.class);
        for (Failure f : result.getFailures())
            System.err.println(f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
