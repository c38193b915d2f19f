package app.screens

import app.chat.BaseScreen

/**
 * The message center's reply screen ("MessageCenterReplyViewController"): the reply form its
 * definition lays out, sent by the form's action like any screen's.
 */
class MessageCenterHost : BaseScreen()
