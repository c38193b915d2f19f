package app.screens

import app.chat.ChatFragment

/**
 * The QuickBlox chat screen ("QuickBloxViewController"): the fields of its definition above the
 * chat prompt (ChatFragment), whose photos go through the "QuickBloxPhotoModal" screen. The QuickBlox
 * chat service itself is not part of this build, so nothing here connects to it: a typed message
 * is handled only as ChatFragment handles it.
 */
class QuickbloxChatController : ChatFragment()
