// Stand-in for xUtils3's org.xutils.http.RequestParams: URL, parameters and connection settings of one request.
package org.xutils.http;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

public class RequestParams {
    final String uri;
    final List<String[]> bodyParams = new ArrayList<>();
    /** name, value (a File, or anything sent as text), content type or null; they make the body multipart */
    final List<Object[]> fileParams = new ArrayList<>();
    boolean multipart;
    int connectTimeout = 15000;
    SSLSocketFactory sslSocketFactory;
    String saveFilePath;

    public RequestParams(String uri) {
        this.uri = uri;
    }

    public void addBodyParameter(String name, String value) {
        bodyParams.add(new String[]{name, value});
    }

    public void addBodyParameter(String name, File value) {
        addBodyParameter(name, value, null);
    }

    public void addBodyParameter(String name, Object value, String contentType) {
        fileParams.add(new Object[]{name, value, contentType});
    }

    public void setMultipart(boolean multipart) {
        this.multipart = multipart;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setSslSocketFactory(SSLSocketFactory sslSocketFactory) {
        this.sslSocketFactory = sslSocketFactory;
    }

    /** Makes the request download its body to this file; the result is then that File. */
    public void setSaveFilePath(String saveFilePath) {
        this.saveFilePath = saveFilePath;
    }
}
