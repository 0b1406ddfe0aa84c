package com.ixvonex.courier.pullrefreshview;

/**
 * 上下拉刷新接口
 * 
 */
public interface ILoadingLayout {

	/**
	 * The layout moves between these states. LOADING is marked deprecated, so new code should not
	 * set it. NO_MORE_DATA marks the end of loadable content.
	 */
	enum State {
		/**
		 * 初始化布局，隐藏布局内的文字
		 */
		NONE,
		/**
		 * 下拉刷新布局。声明了一个状态刷新完成后隐藏下拉刷新
		 */
		RESET,
		/**
		 * 下拉刷新布局
		 */
		PULL_TO_REFRESH,
		/**
		 * 松开刷新布局
		 */
        RELEASE_TO_REFRESH,
        /**
		 * 正在刷新
		 */
		REFRESHING,
		/**
		 * 正在载入更多
		 */
		@Deprecated
		LOADING,
		/**
		 * 没有更多的了
		 */
		NO_MORE_DATA;
	}

	/**
	 * 设置状态
	 * 
	 * @param state
	 */
	public void setState(State state);

	/**
	 * 当正在显示的时候调用
	 * 
	 * @param scaleOfLayout
	 */
	public void onPull(float scaleOfLayout);

	/**
	 * 获得当前状态
	 * 
	 * @return
	 */
	public State getState();

	/**
	 * 获得布局内容的大小
	 * 
	 * @return
	 */
	public int getContentSize();
}
