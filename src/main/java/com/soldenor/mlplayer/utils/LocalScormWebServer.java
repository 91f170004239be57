/*
 * Local HTTP server that serves downloaded SCORM courseware from one root directory, plus static
 * helpers that inspect a course folder. For the root URI, when noFrameset is set, serve builds
 * main.html from the app assets. Each '@'-led token matching a filter key is replaced with its
 * value, and anything else goes to the standard file serving of SimpleWebServer. noFrameSet reads
 * the course folder's scorm.xml and reports whether its scorm tag has the ver value that selects
 * this mode. GetScormVer reads the version from imsmanifest.xml. Instances come from
 * RunSimpleWebServer, because the constructor is protected.
 */
package com.soldenor.mlplayer.utils;

import com.soldenor.mlplayer.CMGlobal;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.SimpleWebServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LocalScormWebServer extends SimpleWebServer {

    /**
     * Token-to-text replacements for main.html. They must be non-null when noFrameset is true, and
     * a key can only match if it starts with '@'.
     */
    private Map<String, String> mFilters;
    private boolean noFrameset = false;

    protected LocalScormWebServer(String host, int port, List<File> wwwroots, boolean quiet, Map<String, String> filters, boolean noFrameset) {
        super(host, port, wwwroots, quiet);
        mFilters=filters;
        this.noFrameset=noFrameset;
    }

    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        // Only the empty or "/" URI is treated specially; if the page cannot be built (null or
        // empty), the normal file lookup is used as a fallback.
        if (uri.isEmpty() || uri.equals("/")) {
            String page = noFrameset ? BuildMainHtml("main.html") : null;
            if (page == null || page.isEmpty())
                return super.serve(session);
            Response response = NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html", page);
            response.addHeader("Accept-Ranges", "bytes");
            return response;
        }
        return super.serve(session);
    }

    /**
     * Returns null when the asset cannot be read. Each input line is written out with "\n"
     * appended, including the last.
     */
    private String BuildMainHtml(String html) {
        StringBuilder build = new StringBuilder();
        BufferedReader rdr = null;
        try {
            InputStream is = CMGlobal.mApp.getAssets().open(html);
            rdr = new BufferedReader(new InputStreamReader(is));
            String buf;
            while ( (buf=rdr.readLine()) != null ) {
                int at;
                // Example with filters {"@t":"Hi"} and line "x@t y@z": "x" is copied, "@t" becomes
                // "Hi", " y" is copied, and "@z" matches no key so '@' is copied literally, giving
                // "xHi y@z". Replacement values are not rescanned.
                while ( (at=buf.indexOf('@')) >= 0 ) {
                    build.append(buf.substring(0, at));
                    buf = buf.substring(at);
                    boolean bfound=false;
                    // The first key in the map's iteration order that matches wins, so overlapping
                    // keys such as "@t" and "@title" depend on that order.
                    for (String key : mFilters.keySet()) {
                        if (buf.startsWith(key)) {
                            build.append(mFilters.get(key));
                            buf = buf.substring(key.length());
                            bfound=true;
                            break;
                        }
                    }
                    if (!bfound) {
                        build.append('@');
                        buf = buf.substring(1);
                    }
                }
                build.append(buf).append("\n");
            }
            // The whole generated page is written to the log before it is returned.
            LogUtils.e("00000", build.toString());
            return build.toString();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (rdr != null) {
                try {
                    rdr.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    public static LocalScormWebServer RunSimpleWebServer(String root, Map<String, String> filters, boolean noFrameset) {
        Map<String, String> args = new HashMap();
        String host = "127.0.0.10";
        int port = 8000;
        boolean quiet = true;
        List<File> rootDirs = new ArrayList<File>();
        rootDirs.add(new File(root));
        args.put("host", host);
        args.put("port", "" + port);
        args.put("quiet", String.valueOf(quiet));
        StringBuilder sb = new StringBuilder();
        for (File dir : rootDirs) {
            // Directories are joined with ':'; any directory whose canonical path fails is
            // silently left out.
            if (sb.length() > 0) {
                sb.append(":");
            }
            try {
                sb.append(dir.getCanonicalPath());
            } catch (IOException ignored) {
            }
        }
        args.put("home", sb.toString());
        LocalScormWebServer mLocalWebServer = new LocalScormWebServer(host, port, rootDirs, quiet, filters, noFrameset);
        return mLocalWebServer;
    }

    //判断是不是scorm2014
    public static boolean noFrameSet(String sUrl) {
        boolean noframeset = false;
        String root = "file://" + CMGlobal.getInstance().GetDataDir() + "/dld/download";
        if (sUrl.startsWith(root)) {
            // The courseware's folder comes right after the root, as in GetScormVer: with URL
            // root+"/c1/index.html", begin points at "c1", and at is the '/' after it.
            int begin = root.length() + 1;
            int at = sUrl.indexOf('/', begin);
            String ims = sUrl.substring(7, at) + "/scorm.xml";
            XmlPullParser myparser;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(new File(ims));
                XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                myparser = xmlFactoryObject.newPullParser();
                myparser.setInput(fis, null);

                int event = myparser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT) {
                    String name = myparser.getName();
                    switch (event) {
                        case XmlPullParser.START_TAG:
                            // Every scorm start tag overwrites the flag, so the last one decides;
                            // only the exact value "pascm2014" gives true. A missing file or a
                            // parse error leaves whatever was set so far, false by default.
                            if (name.equals("scorm")) {
                                String value = myparser.getAttributeValue(null, "ver");
                                noframeset = "pascm2014".equals(value);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    event = myparser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return noframeset;
    }

    //获取scorm的版本号
    public static String GetScormVer(String sUrl) {
        String ver = "";
        if (sUrl.startsWith("file://")) {
            String root = "file://" + CMGlobal.getInstance().GetDataDir() + "/dld/download";
            if (sUrl.startsWith(root)) {
                int begin = root.length() + 1;
                int at = sUrl.indexOf('/', begin);
                // Same path rule as noFrameSet, but the file read is the folder's imsmanifest.xml.
                String ims = sUrl.substring(7, at) + "/imsmanifest.xml";
                XmlPullParser myparser;
                FileInputStream fis = null;
                try {
                    fis = new FileInputStream(new File(ims));
                    XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
                    myparser = xmlFactoryObject.newPullParser();
                    myparser.setInput(fis, null);

                    int event = myparser.getEventType();
                    while (event != XmlPullParser.END_DOCUMENT) {
                        String name = myparser.getName();
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                // The version is taken at the manifest start tag, and a null
                                // attribute value is reported as "1.2". Non-file URLs, other paths
                                // and read failures return "".
                                if (name.equals("manifest")) {
                                    String value = myparser.getAttributeValue(null, "value");
                                    ver = (value == null) ? "1.2" : value;
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                break;
                        }
                        event = myparser.next();
                    }
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return ver;
    }

}
