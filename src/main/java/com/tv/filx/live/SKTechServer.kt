package com.tv.filx.live

import fi.iki.elonen.NanoHTTPD

/**
 * Local server of the live section. MainActivity creates it and stops it in onDestroy; nothing
 * starts it yet and nothing names its port or routes, so it has none of its own: started, it would
 * take a free loopback port and answer every request with NanoHTTPD's 404.
 */
class SKTechServer : NanoHTTPD("127.0.0.1", 0)
