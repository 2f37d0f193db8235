package cn.gallelia.hut;

// 1 列 × 1 行
public final class HomeWidget1x1 extends HomeWidgetProvider {}
