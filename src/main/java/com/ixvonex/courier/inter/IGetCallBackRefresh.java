/*
 * Callback that takes one argument of any type and returns an object.
 */
package com.ixvonex.courier.inter;

public interface IGetCallBackRefresh {
	public Object getCallBackRefresh(Object outParams);

}
