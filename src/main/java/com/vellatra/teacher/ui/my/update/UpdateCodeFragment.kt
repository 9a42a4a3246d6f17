package com.vellatra.teacher.ui.my.update

import androidx.fragment.app.Fragment

/**
 * The "验证码修改" page of UpdatePasswordActivity; it has no content yet.
 */
class UpdateCodeFragment : Fragment()
