/*
 * A body with no fields, so its JSON is an empty object.
 */
package com.dallatro.adserving.report.transport.model.body;

import com.dallatro.adserving.report.transport.model.JsonModel;

public class PackageUpdateMsg extends JsonModel {
}
