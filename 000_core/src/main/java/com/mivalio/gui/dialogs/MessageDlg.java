package com.mivalio.gui.dialogs;

public class MessageDlg {
}
