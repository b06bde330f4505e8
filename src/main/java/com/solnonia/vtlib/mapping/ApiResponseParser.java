/*
 * Turns an HTTP error response into a VtlibException by reading the error code, message and
 * optional XML details from either a JSON or an XML body. parseResponse chooses the format from
 * the content subtype. The JSON path reads "code", "message" and "description", and parses the
 * description string as XML to find a Details element. The XML path parses the whole body into a
 * DOM and reads the first Error element. Parse failures are thrown as RequestExecutionException
 * rather than returned, and an XML body with no Error element yields null.
 */
package com.solnonia.vtlib.mapping;

import android.text.TextUtils;
import android.util.Log;

import com.solnonia.vtlib.exception.CodedException;
import com.solnonia.vtlib.exception.ErrorCode;
import com.solnonia.vtlib.exception.RequestExecutionException;
import com.solnonia.vtlib.exception.VtlibException;
import com.solnonia.vtlib.util.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ApiResponseParser {
    private static final String logTag = ApiResponseParser.class.getSimpleName();

    public VtlibException parseResponse(Response response, boolean isError) throws IOException {

        VtlibException exception = null;
        // For an error response, peekBody copies the whole body without consuming it, so the
        // caller can still read the response afterwards; otherwise the body itself is read and
        // consumed here.
        ResponseBody responseBody = isError ? response.peekBody(Long.MAX_VALUE) : response
                .body();
        MediaType contentType = responseBody.contentType();

        // Only a subtype of exactly "json" takes the JSON path: application/json does, but
        // "problem+json" or a missing content type falls through to the XML parser.
        boolean isJson = contentType != null && "json".equals(contentType.subtype());

        if (isJson) {
            exception = parseJsonError(responseBody.string(), response);
        } else {
            InputStream responseBodyStream = responseBody.byteStream();
            exception = parseXmlStream(responseBodyStream, response);
        }

        return exception;
    }

    /**
     * optInt gives 0 and optString gives "" for a missing key, so a body without "description"
     * reaches parseErrorDetails with an empty string and gets null details. The returned exception
     * carries a RequestExecutionException whose cause is a CodedException with the same code and
     * message.
     */
    private VtlibException parseJsonError(String responseBody, Response response) {
        try {
            JSONObject error = new JSONObject(responseBody);

            ErrorCode errorCode = ErrorCode.fromCode(error.optInt("code"));
            String errMsg = error.optString("message");
            Element errElement = parseErrorDetails(error.optString("description"), response);
            return VtlibException.create(errorCode, errMsg, errElement, new RequestExecutionException
                    (response, "Unknown error completing request." , new CodedException(errorCode, errMsg)));

        } catch (JSONException e) {
            // RequestExecutionException is thrown here without a throws clause, so it is
            // unchecked; a body that is not a JSON object therefore surfaces as an exception,
            // never as a null result.
            throw new RequestExecutionException(response, "Error creating JSONObject from errorMessage", e);
        }
    }

    /**
     * Parses details as an XML document and returns its first Details element anywhere in the
     * tree, or null when details is null or empty; getBytes uses the platform default charset.
     */
    private Element parseErrorDetails(String details, Response response) {
        if (!TextUtils.isEmpty(details)) {
            ByteArrayInputStream detailsStream = null;
            try {
                detailsStream = new ByteArrayInputStream(details.getBytes());
                DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
                Document doc = dBuilder.parse(detailsStream);

                // item(0) is null when no Details element exists, so the cast returns null instead
                // of failing.
                return (Element) doc.getElementsByTagName("Details").item(0);
            } catch (ParserConfigurationException | IOException | SAXException e) {
                Log.e(logTag, "Error parsing exception details: ", e);
                throw new RequestExecutionException(response, "Error parsing exception details", e);
            } finally {
                FileUtils.closeQuietly(detailsStream);
            }
        }

        return null;
    }

    /**
     * @param responseBodyStream The response content byte stream.
     * @param response The okHttp response object.
     * @return A VtlibException with details about any parsed errors.
     */
    @Deprecated
    private VtlibException parseXmlStream(InputStream responseBodyStream, Response response) {
        // Closes the body stream in the finally block whether or not parsing succeeds, so the body
        // cannot be read again after this call.
        try {
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(responseBodyStream);

            return parseXmlError(doc, response);
        } catch (ParserConfigurationException | IOException | SAXException e) {
            Log.e(logTag, "Error parsing exception details: ", e);
            throw new RequestExecutionException(response, "Error parsing exception details", e);
        } finally {
            FileUtils.closeQuietly(responseBodyStream);
        }
    }

    /**
     * Only the first Error element is used. For example,
     * <Error><ErrorCode>42</ErrorCode><Message>x</Message></Error> gives code 42, message "x" and
     * null details. A missing ErrorCode or Message child makes item(0) null and the following call
     * throws, and non-numeric ErrorCode text throws NumberFormatException; neither is caught here.
     */
    private VtlibException parseXmlError(Document doc, Response response) {
        VtlibException exception = null;

        NodeList errorNodeList = doc.getElementsByTagName("Error");
        if (errorNodeList.getLength() > 0) {
            Element errorElement = (Element) errorNodeList.item(0);
            ErrorCode errorCode = ErrorCode.fromCode(Integer.parseInt(errorElement
                    .getElementsByTagName("ErrorCode").item(0).getTextContent()));
            String errMsg = errorElement.getElementsByTagName("Message").item(0).getTextContent();
            Element details = (Element) errorElement.getElementsByTagName("Details").item(0);
            exception = VtlibException.create(errorCode, errMsg, details, new RequestExecutionException
                    (response, "Unknown error completing request." , new CodedException(errorCode, errMsg)));
        }

        return exception;
    }
}
