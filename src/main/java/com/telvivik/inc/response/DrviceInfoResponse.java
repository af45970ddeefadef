package com.telvivik.inc.response;

import com.telvivik.inc.request.DeviceRequest;

/**
 * A stored settings record, as the settings screens receive it to restore; it carries exactly the
 * fields of DeviceRequest.
 */
public class DrviceInfoResponse extends DeviceRequest {

	private static final long serialVersionUID = 1L;
}
