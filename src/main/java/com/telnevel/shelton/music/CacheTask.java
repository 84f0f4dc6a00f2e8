package com.telnevel.shelton.music;

/** A running task on the cache service. */
class CacheTask {
}
