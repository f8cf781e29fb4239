package com.pelredor.whatson.easymindmap.dataObj;

import com.pelredor.whatson.easymindmap.App;

/**
 * The application class named in the manifest. All of its settings and toasts come from App, so
 * casts to either type work on the same object.
 */
public class AppContext extends App {
}
