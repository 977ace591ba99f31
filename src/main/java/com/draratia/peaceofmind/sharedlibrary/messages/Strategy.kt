package com.draratia.peaceofmind.sharedlibrary.messages

/**
 * How the scheduler reduces the queued messages of one type before a batch is sent.
 */
enum class Strategy {
    // every queued message of the type is sent
    All,

    // a newly queued message replaces the ones of its type still waiting in the queue
    LastOnly,

    // the providers of the type reduce the messages in their reduceMessages()
    Custom
}
