/*
 * Drives the applet as its host would. A local HttpServer serves only /a.jar, and java.home points
 * at a temporary directory, so lib/ext is created inside it. A proxied AppletStub reads page
 * parameters from a map, and a proxied AppletContext records each showDocument call. Each test
 * adjusts params and then calls init(), which returns the redirect URL. stop() shuts the server,
 * restores java.home and clears the system properties set by the main() test.
 */
package org.ixrenix.applet;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** Pilote l'applet comme son hote : parametres de la page, showDocument du navigateur, site local. */
class JavaLibInstallationAppletTest {
    private static final byte[] A_JAR = "contenu de a.jar".getBytes();

    @TempDir
    File tmp;
    private File ext;
    private HttpServer server;
    private String sSite;
    private String sOldJavaHome;
    private final Map<String, String> params = new HashMap<>();
    private final List<Object[]> shown = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build sSite.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            boolean bServed = ex.getRequestURI().getPath().equals("/a.jar");
            // A length of -1 sends a 404 with no body; the 200 declares the exact byte count of
            // A_JAR.
            ex.sendResponseHeaders(bServed ? 200 : 404, bServed ? A_JAR.length : -1);
            if (bServed) ex.getResponseBody().write(A_JAR);
            ex.close();
        });
        server.start();
        sSite = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        sOldJavaHome = System.getProperty("java.home");
        // Moving java.home here means installed libraries land under tmp/lib/ext, which the tests
        // inspect.
        System.setProperty("java.home", tmp.getPath());
        ext = new File(tmp, "lib/ext");
        params.put("sUrlRemoteDownloadSite", sSite);
        params.put("bInstallMissingFiles", "true");
        params.put("bRedirectUrl", "true");
        // The trailing "?" is the case with an empty query; the other tests replace it with a
        // query or with none.
        params.put("sRedirectUrl", sSite + "report?");
    }

    @AfterEach
    void stop() {
        server.stop(0);
        System.setProperty("java.home", sOldJavaHome);
        // Clearing these keeps the system properties from mainInstallsFromSystemProperties out of
        // later tests.
        for (String sName : new String[] {"sarrCheckExtFile", "sUrlRemoteDownloadSite"})
            System.clearProperty(sName);
    }

    /** init() comme l'appelle l'hote ; rend l'URL passee a showDocument. */
    private String init(String sFiles) {
        params.put("sarrCheckExtFile", sFiles);
        // Every other context method returns null; shown keeps each argument array, where index 0
        // is the URL and index 1 is the target frame.
        final AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppletContext.class}, (p, m, a) -> {
                    if (m.getName().equals("showDocument")) shown.add(a);
                    return null;
                });
        AppletStub stub = (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {AppletStub.class}, (p, m, a) -> m.getName().equals("getParameter") ? params.get(a[0])
                        : m.getName().equals("getAppletContext") ? context : null);
        JavaLibInstallationApplet applet = new JavaLibInstallationApplet();
        applet.setStub(stub);
        applet.init();
        // Without bRedirectUrl no showDocument call is expected, so nothing is asserted and null
        // is returned.
        if (!params.containsKey("bRedirectUrl")) return null;
        assertEquals(1, shown.size());
        assertEquals("_self", shown.get(0)[1]);
        return ((URL) shown.get(0)[0]).toString();
    }

    @Test
    void appletInstallsMissingLibsAndRedirectsWithReport() throws Exception {
        ext.mkdirs();
        // b.jar exists beforehand with 3 bytes and must come out unchanged and be reported as
        // present.
        Files.write(new File(ext, "b.jar").toPath(), "old".getBytes());
        params.put("bGetListAllInstalledLib", "true");

        // "../c.jar" points outside lib/ext; it is expected not to be written under tmp/lib and to
        // be reported false.
        String sUrl = init("a.jar;b.jar;../c.jar");

        assertArrayEquals(A_JAR, Files.readAllBytes(new File(ext, "a.jar").toPath()));
        assertArrayEquals("old".getBytes(), Files.readAllBytes(new File(ext, "b.jar").toPath()));
        assertFalse(new File(tmp, "lib/c.jar").exists());
        assertTrue(sUrl.startsWith(sSite + "report?jlia_check=true&jlia_jre_version="), sUrl);
        assertTrue(sUrl.contains("&sarrCheckExtFile=a.jar:true;b.jar:true;../c.jar:false;&sListAllInstalledLib="), sUrl);
        // The listing gives each installed file with its size: a.jar with 16 bytes from A_JAR, and
        // b.jar with 3 bytes from "old".
        assertTrue(sUrl.contains("a.jar:" + A_JAR.length + ";") && sUrl.contains("b.jar:3;"), sUrl);
    }

    @Test
    void failedDownloadLeavesNoFileAndIsReportedFalse() {
        // The page's existing query "lang=fr" is expected to be kept, with the applet's fields
        // appended after "&".
        params.put("sRedirectUrl", sSite + "report?lang=fr");

        String sUrl = init("d.jar");

        assertFalse(new File(ext, "d.jar").exists());
        assertTrue(sUrl.startsWith(sSite + "report?lang=fr&jlia_check=true&"), sUrl);
        // The server answers 404 for d.jar, so it must be absent and reported false.
        assertTrue(sUrl.endsWith("&sarrCheckExtFile=d.jar:false;"), sUrl);
    }

    @Test
    void redirectUrlWithoutQueryGetsOne() {
        params.put("sRedirectUrl", sSite + "report");

        String sUrl = init("a.jar");

        assertTrue(sUrl.startsWith(sSite + "report?jlia_check=true&"), sUrl);
    }

    @Test
    void pageWithoutInstallParameterDownloadsNothing() {
        params.remove("bInstallMissingFiles");
        params.remove("bRedirectUrl");

        init("a.jar");

        assertFalse(new File(ext, "a.jar").exists());
        assertTrue(shown.isEmpty());
    }

    @Test
    void mainInstallsFromSystemProperties() throws Exception {
        System.setProperty("sarrCheckExtFile", "a.jar;d.jar");
        System.setProperty("sUrlRemoteDownloadSite", sSite);

        // main() takes the file list and site from system properties rather than from applet
        // parameters.
        JavaLibInstallationApplet.main(new String[0]);

        assertArrayEquals(A_JAR, Files.readAllBytes(new File(ext, "a.jar").toPath()));
        assertFalse(new File(ext, "d.jar").exists());
    }

    @Test
    void displayOnPromptPrintsTempDir() {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush makes sure the printed lines reach the buffer before it is read.
        System.setOut(new PrintStream(buffer, true));
        try {
            JavaLibInstallationApplet.displayOnPromptEnvironementVariables();
        } finally {
            System.setOut(out);
        }
        assertTrue(buffer.toString().contains("java.io.tmpdir: " + System.getProperty("java.io.tmpdir")));
    }
}
