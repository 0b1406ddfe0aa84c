/*
 * Callback that receives one argument of any type and returns nothing.
 */
package com.ixvonex.courier.inter;

public interface ICallBackRefresh {
	public void callBackRefresh(Object outParams);
}
