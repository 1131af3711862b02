/*
 * Stand-in for the Android SDK library's manifest parser, which no package registry serves. It
 * parses a text AndroidManifest.xml for the values that ManifestData holds.
 */
package com.android.sdklib.xml;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AndroidManifestParser {

    public static final String NS_RESOURCES = "http://schemas.android.com/apk/res/android";

    private static final String ACTION_MAIN = "android.intent.action.MAIN";
    private static final String CATEGORY_LAUNCHER = "android.intent.category.LAUNCHER";

    /**
     * @throws Exception if the stream is not XML or the version code is not a number
     */
    public static ManifestData parse(InputStream manifest) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        Element root = factory.newDocumentBuilder().parse(manifest).getDocumentElement();

        String packageName = root.hasAttribute("package") ? root.getAttribute("package") : null;
        Integer versionCode = root.hasAttributeNS(NS_RESOURCES, "versionCode")
                ? Integer.valueOf(root.getAttributeNS(NS_RESOURCES, "versionCode").trim()) : null;

        ManifestData.Activity launcher = null;
        NodeList activities = root.getElementsByTagName("activity");
        for (int i = 0; i < activities.getLength() && launcher == null; i++) {
            Element activity = (Element) activities.item(i);
            if (isLauncher(activity)) {
                String name = activity.getAttributeNS(NS_RESOURCES, "name");
                // Only names starting with a dot get the package prefix here. The SDK library's
                // own name resolution also prefixes a name that contains no dot at all, so "Main"
                // would become package + ".Main" there but stays "Main" in this stub.
                launcher = new ManifestData.Activity(name.startsWith(".") && packageName != null ? packageName + name : name);
            }
        }
        return new ManifestData(packageName, versionCode, launcher);
    }

    private static boolean isLauncher(Element activity) {
        NodeList filters = activity.getElementsByTagName("intent-filter");
        for (int i = 0; i < filters.getLength(); i++) {
            Element filter = (Element) filters.item(i);
            if (hasName(filter, "action", ACTION_MAIN) && hasName(filter, "category", CATEGORY_LAUNCHER)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasName(Element parent, String tag, String name) {
        NodeList children = parent.getElementsByTagName(tag);
        for (int i = 0; i < children.getLength(); i++) {
            if (name.equals(((Element) children.item(i)).getAttributeNS(NS_RESOURCES, "name"))) {
                return true;
            }
        }
        return false;
    }
}
