package kd.bos.entitysync.cdc.entity;

/**
 * Paging of a connection query; CDCConInfoReq carries it and no request sends it yet.
 */
public class CDCPageParam {
}
