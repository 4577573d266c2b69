package com.bravizo.lib.model.eventbus;

// 作为 EventBus 事件的标记类，不携带数据
public class EventMarker {
}
