package com.mivalio.post;

public class PostColorTableData {
}
