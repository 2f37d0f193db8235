package cn.gallelia.hut;

// 2 列 × 1 行
public final class HomeWidget2x1 extends HomeWidgetProvider {}
