package cn.gallelia.hut;

// 4 列 × 4 行
public final class HomeWidget4x4 extends HomeWidgetProvider {}
