/*
 * Serves an app's shell skin resources for development. A request must name the app id, the
 * version and a known environment. These are checked in that order, and the first missing or
 * unknown value ends the request with a JSON error and status 400. Without a skin parameter, the
 * skin loader text from the shell resources service is returned as JSON; with one, the skin's zip
 * file is streamed back. For iPhone and iPad the zip is sent as Base64 text after a small JSON
 * header, and for other environments as a raw zip with its length set.
 */
package com.ralsalor.server.dev;

import com.ibm.json.java.JSONObject;
import com.ralsalor.common.type.Environment;
import com.ralsalor.server.bundle.api.ServiceConsumer;
import com.ralsalor.server.integration.api.ErrorType;
import com.ralsalor.server.integration.api.ShellResourcesException;
import com.ralsalor.server.integration.api.ShellResourcesService;
import com.ralsalor.server.util.JSONUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class ShellWebResourcesServlet extends HttpServlet {

    private final ServiceConsumer<ShellResourcesService> shellResourcesServiceConsumer;

    private static final String PARAM_SKIN = "skin"; //$NON-NLS-1$
    private static final String PARAM_APP_ID = "appId"; //$NON-NLS-1$
    private static final String PARAM_APP_VERSION = "appVer"; //$NON-NLS-1$
    private static final String PARAM_APP_ENVIRONMENT = "appEnv"; //$NON-NLS-1$

    public ShellWebResourcesServlet(ServiceConsumer<ShellResourcesService> shellResourcesServiceConsumer) {
        this.shellResourcesServiceConsumer = shellResourcesServiceConsumer;
    }

    /**
     * POST is handled exactly like GET, so the parameters may come from the query string or from a
     * form body.
     */
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doGet(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String appId = req.getParameter(PARAM_APP_ID);
        
        if(StringUtils.isEmpty(appId)) {
            sendJSONError(resp, ErrorType.BAD_PARAMS, "Cannot download app resources. Specify the App ID in the Settings screen.");//$NON-NLS-1$
            return;
        }
        
        String appVer = req.getParameter(PARAM_APP_VERSION);
        if(StringUtils.isEmpty(appVer)) {
            sendJSONError(resp, ErrorType.BAD_PARAMS, "Cannot download app resources. Specify the App Version in the Settings screen.");//$NON-NLS-1$
            return;
        }
        
        String appEnv = req.getParameter(PARAM_APP_ENVIRONMENT);
        if(StringUtils.isEmpty(appEnv)) {
            sendJSONError(resp, ErrorType.BAD_PARAMS, "The required 'appEnv' parameter is missing"); //$NON-NLS-1$
            return;
        }
    
        // An appEnv name that Environment does not recognise gives null here, and the error
        // message echoes the value back.
        Environment env = Environment.get(appEnv);
        if(env == null) {
            sendJSONError(resp, ErrorType.BAD_PARAMS, "Wrong environment parameter '"+appEnv+"'"); //$NON-NLS-1$
            return;
        }
        
        String skin = req.getParameter(PARAM_SKIN);
        
        ShellResourcesService shellResourcesService = shellResourcesServiceConsumer.getService();
        
        // An empty skin, including a missing one, selects the loader lookup instead of a zip
        // download.
        if(StringUtils.isEmpty(skin)) {
            try {
                String skinLoader = shellResourcesService.getSkinLoader(appId, appVer, env);
                JSONUtils.sendJSON(resp, skinLoader);
            }catch(ShellResourcesException e) {
                sendJSONError(resp, e);
            }
        }
        else {
            FileInputStream input = null;
            OutputStream outputStream = null;
            try {
                // The service is asked for the file before anything is written, so a
                // ShellResourcesException here can still set the 400 status and the JSON body.
                File zip = shellResourcesService.getSkinContent(appId, appVer, env, skin);
                
                long contentLength = zip.length();
                outputStream = resp.getOutputStream();
                input = new FileInputStream(zip);
                
                if(Environment.IPHONE.equals(env) || Environment.IPAD.equals(env)) {
                    resp.setContentType("text/plain"); //$NON-NLS-1$
                    // The header carries the zip's byte length before encoding, followed by the
                    // literal @@@ separator. For a 3000-byte zip, the client first reads
                    // {"fileLength":3000}@@@ and then the Base64 text of those 3000 bytes.
                    outputStream.write(("{\"fileLength\":"+contentLength + "}@@@").getBytes()); //$NON-NLS-1$
                    // Everything written after the header goes through the encoder, while the
                    // header itself stays plain.
                    outputStream = new Base64OutputStream(outputStream);
                }
                else {
                    resp.setContentLength((int) contentLength);
                    resp.setContentType("application/zip"); //$NON-NLS-1$
                }
                
                IOUtils.copy(input, outputStream);
            }
            catch(ShellResourcesException e) {
                sendJSONError(resp, e);
            }
            finally {
                // Closing the output stream also closes the Base64 wrapper, which writes out the
                // last partial encoded block. Without the close, the tail of the Base64 text would
                // be lost.
                IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(input);
            }
            
        }
    }
    private void sendJSONError(HttpServletResponse resp, ShellResourcesException e) throws IOException {
        sendJSONError(resp, e.getErrorType(), e.getMessage());
    }

    /**
     * Every error, whether from the parameter checks or from the service, goes out with status 400
     * and a body of the form {"error": type name, "errorText": message}.
     */
    private void sendJSONError(HttpServletResponse resp, ErrorType eType, String errorText) throws IOException {
        JSONObject jsonError = new JSONObject();
        jsonError.put("error", eType.getName()); //$NON-NLS-1$
        jsonError.put("errorText", errorText); //$NON-NLS-1$
        resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        JSONUtils.sendJSONObject(resp, jsonError);
    }
}
