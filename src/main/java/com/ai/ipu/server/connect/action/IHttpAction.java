/*
 * One HTTP action that maps request parameters to the data answered as JSON.
 */
package com.ai.ipu.server.connect.action;

import com.ailk.common.data.IData;

public interface IHttpAction {

    IData doAction(IData params);
}
